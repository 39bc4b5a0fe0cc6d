/*
 * Hosts the whole Compose UI: on creation it prunes cached files, themes the app, and hands
 * LumiApp the shared PreviewStore and the latest intent. The intent is kept in Compose state, so
 * the first launch and later intents from onNewIntent both recompose LumiApp. Each intent also
 * sets navigation diagnostics from its boolean extra. Every resume rebuilds reminders and
 * schedules sync on a background thread.
 */
package com.drabevan.notes

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import com.drabevan.notes.core.NavigationDiagnostics
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.Reminders
import com.drabevan.notes.core.SyncEngine
import com.drabevan.notes.feature.LumiApp
import com.drabevan.notes.feature.gold
import com.drabevan.notes.feature.ink
import com.drabevan.notes.feature.muted
import com.drabevan.notes.feature.notesBg
import com.drabevan.notes.feature.todoBg
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Compose-observed holder for the latest intent; writing it recomposes LumiApp instead of
     * recreating the activity.
     */
    private var incoming by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val store = PreviewStore.get(applicationContext)
        // Camera files with the private- prefix are removed on every creation, whatever their age.
        File(cacheDir, "camera").listFiles()?.filter { it.isFile && it.name.startsWith("private-") }?.forEach { it.delete() }
        // Other files in these three folders are removed once they were last modified more than 7
        // * 24 * 3600_000 ms ago, which is 604,800,000 ms or seven days; a missing folder makes
        // listFiles return null and is skipped.
        listOf("shares", "camera", "updates").forEach { directory ->
            File(cacheDir, directory).listFiles()?.filter { it.isFile && it.lastModified() < System.currentTimeMillis() - 7 * 24 * 3600_000L }?.forEach { it.delete() }
        }
        incoming = intent
        // A missing extra counts as false, so diagnostics stay off unless each intent asks for
        // them.
        NavigationDiagnostics.enabled = intent.getBooleanExtra("diagnose-navigation", false)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = gold,
                    secondary = gold,
                    tertiary = gold,
                    background = notesBg,
                    surface = Color.White,
                    onSurface = ink,
                    surfaceVariant = todoBg,
                    onSurfaceVariant = muted,
                ),
            ) {
                LumiApp(store, incoming)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        incoming = intent
        NavigationDiagnostics.enabled = intent.getBooleanExtra("diagnose-navigation", false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        NavigationDiagnostics.focus(hasFocus)
    }

    override fun onResume() {
        super.onResume()
        val store = PreviewStore.get(applicationContext)
        // Runs on the IO dispatcher and is cancelled with the activity's lifecycle scope.
        lifecycleScope.launch(Dispatchers.IO) {
            Reminders.rebuild(applicationContext, store, true)
            // Only signed-in accounts are synced.
            if (store.account != "guest") SyncEngine.schedule(applicationContext)
        }
    }
}
