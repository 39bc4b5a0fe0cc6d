/*
 * Shows the update part of settings: a row that checks for a newer release, and a dialog that
 * downloads it and then passes the package to the system installer. A check runs fetchLatest on
 * the IO dispatcher and keeps the result as candidate only when its versionCode is above the
 * installed one. The dialog's confirm button first starts fetchApk with a fresh DownloadControl;
 * once apk is set, the same button opens the installer. The shared checking flag marks both the
 * check and the download as busy. activeDownload identifies the current attempt, so progress,
 * cleanup and cancellation from an older attempt leave newer state alone.
 */
package com.drabevan.notes.feature

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.drabevan.notes.core.AppUpdates
import com.drabevan.notes.core.DownloadControl
import com.drabevan.notes.core.DownloadProgress
import com.drabevan.notes.core.PreviewStore
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * fetchLatest and fetchApk default to AppUpdates, but callers can pass other lambdas. fetchLatest
 * returns null when there is nothing to offer, and fetchApk reports progress through its third
 * argument.
 */
@Composable
internal fun AppUpdateSettings(
    store: PreviewStore,
    fetchLatest: () -> JSONObject? = { AppUpdates.latest(store) },
    fetchApk: (JSONObject, DownloadControl, (DownloadProgress) -> Unit) -> File = { release, control, onProgress ->
        AppUpdates.download(store, release, control, onProgress)
    },
) {
    val scope = rememberCoroutineScope(); val context = store.context
    var checking by remember { mutableStateOf(false) }; var message by remember { mutableStateOf("") }
    var candidate by remember { mutableStateOf<JSONObject?>(null) }; var apk by remember { mutableStateOf<File?>(null) }
    // Progress goes into a StateFlow because fetchApk's callback runs on the IO dispatcher;
    // collectAsState turns it into Compose state for the dialog.
    val progressFlow = remember { MutableStateFlow<DownloadProgress?>(null) }; val progress by progressFlow.collectAsState(); var downloadJob by remember { mutableStateOf<Job?>(null) }
    var activeDownload by remember { mutableStateOf<DownloadControl?>(null) }
    // Keyed on store.account, so switching account or leaving composition cancels both the control
    // and the coroutine of any running download.
    DisposableEffect(store.account) { onDispose { activeDownload?.cancel(); downloadJob?.cancel() } }
    // The label switches to the downloading text when checking is set and a candidate exists. A
    // guest account cannot check. Example: a versionCode of 12 against an installed 11 sets
    // candidate and clears apk; an equal code or a null result shows the up-to-date message.
    // CancellationException is rethrown so coroutine cancellation still propagates, and finally
    // always clears checking.
    SettingsRow(Icons.Outlined.SystemUpdate, if (checking && candidate != null) "正在下载更新…" else if (checking) "正在检查…" else "检查更新", enabled = !checking && store.account != "guest", onClick = { checking = true; scope.launch { try { runCatching { withContext(Dispatchers.IO) { fetchLatest() } }.onSuccess { latest -> if (latest != null && latest.getLong("versionCode") > AppUpdates.installedCode(context)) { candidate = latest; apk = null; message = "" } else message = "已是最新版本" }.onFailure { if (it is CancellationException) throw it; message = it.message ?: "检查更新失败" } } finally { checking = false } } })
    SettingsDivider(); SettingsRow(Icons.Outlined.Info, "1.0.11 · 正式版")
    if (message.isNotEmpty()) Text(message, Modifier.padding(start = 45.dp, bottom = 10.dp), color = muted, fontSize = 12.sp)
    // While checking is set, the dismiss request is ignored, so tapping outside cannot close the
    // dialog during a download.
    candidate?.let { release ->
        AlertDialog({ if (!checking) candidate = null }, {
            TextButton(enabled = !checking, onClick = {
                val verified = apk
                if (verified == null) {
                    // Each attempt gets its own DownloadControl, and later code compares it by
                    // identity against activeDownload.
                    checking = true; message = ""; val control = DownloadControl(); activeDownload = control
                    // The flow is seeded with zero received and the release's byte count, so the
                    // indeterminate connecting bar shows before the first callback arrives.
                    progressFlow.value = DownloadProgress(0, release.getLong("bytes"))
                    downloadJob = scope.launch {
                        try {
                            // Progress from an attempt that is no longer active is ignored.
                            runCatching { withContext(Dispatchers.IO) { fetchApk(release, control) { latest -> if (activeDownload === control) progressFlow.value = latest } } }
                                .onSuccess { apk = it; message = "下载完成，请点击安装" }
                                .onFailure { if (it is CancellationException) throw it; message = it.message ?: "下载失败，请重试" }
                        } finally {
                            // Only the attempt still registered as active resets the state.
                            // cancelDownload clears activeDownload first, so a cancelled job's
                            // finally block does nothing here.
                            if (activeDownload === control) { checking = false; progressFlow.value = null; activeDownload = null }
                        }
                    }
                } else runCatching {
                    // Without permission to install packages, this opens that settings screen for
                    // the app; apk stays set, so the user can return and tap install again. With
                    // permission, the APK is exposed through a FileProvider URI with read access
                    // granted. Any exception shows the fallback message.
                    if (!context.packageManager.canRequestPackageInstalls()) {
                        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        message = "允许此应用安装后，返回点击安装"
                    } else context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.files", verified), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { message = "无法打开系统安装器，请从官网下载" }
            }) { Text(if (checking) "处理中…" else if (apk == null) "下载更新" else "安装") }
        }, dismissButton = { TextButton(onClick = { if (checking) cancelDownload(progressFlow, activeDownload, downloadJob, { activeDownload = null }, { checking = it }, { message = it }) else candidate = null }) { Text(if (checking) "取消下载" else "稍后") } }, title = { Text("发现 ${release.getString("versionName")}") }, text = {
            Column {
                Text(release.optString("notes"))
                // Example: 5242880 bytes / 1048576 = 5.0 MB.
                Text("%.1f MB".format(Locale.ROOT, release.getLong("bytes") / 1048576.0), color = muted, fontSize = 12.sp)
                progress?.let { current ->
                    Spacer(Modifier.height(16.dp))
                    // The bar is indeterminate before any bytes arrive and while verifying;
                    // otherwise it follows fraction.
                    if (current.received == 0L || current.verifying) LinearProgressIndicator(color = gold, modifier = Modifier.fillMaxWidth())
                    else LinearProgressIndicator({ current.fraction }, color = gold, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // toInt truncates, so a fraction of 0.437 shows 43%.
                    Text(when { current.verifying -> "正在校验安装包…"; current.received == 0L -> "正在连接…"; else -> "正在下载 ${(current.fraction*100).toInt()}% · ${"%.1f / %.1f".format(Locale.ROOT, current.received/1048576.0, current.total/1048576.0)} MB" }, color = muted, fontSize = 12.sp)
                }
                // The same message also appears inside the dialog, so download errors are visible
                // while it is open.
                if (message.isNotEmpty()) Text(message, color = overdue)
            }
        })
    }
}

/**
 * Clearing active before the job's finally block runs means that block skips its reset. This
 * function then clears checking and progress itself, so the dialog immediately offers a new
 * download.
 */
private fun cancelDownload(progress: MutableStateFlow<DownloadProgress?>, active: DownloadControl?, job: Job?, clearActive: () -> Unit, setChecking: (Boolean) -> Unit, setMessage: (String) -> Unit) {
    active?.cancel(); job?.cancel(); clearActive(); setChecking(false); progress.value = null; setMessage("已取消下载，可重新下载")
}
