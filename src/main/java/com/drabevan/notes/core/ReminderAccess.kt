/*
 * Checks whether each permission and setting that reminders rely on is in place, and builds
 * settings intents that lead the user to fix it. steps() lists the Step values that apply to this
 * device. ready() maps each step to a live system query, except the two vendor steps, which read a
 * flag that markReviewed stores in preferences. missing() first creates the channels, then
 * collects user-facing warnings for one reminder kind. intents() returns candidate screens ending
 * with the app-details page, and backgroundHelp/displayHelp supply brand-specific instructions.
 */
package com.drabevan.notes.core

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Readiness checks and settings routes for the permissions reminders depend on.
 *
 * Vendor-specific steps cannot be queried, so they only count as ready once the
 * user has marked them reviewed.
 */
object ReminderAccess {
    /**
     * Part of every reviewed-flag key, so with 3 markReviewed writes keys like
     * "reviewed-v3-AUTO_START"; raising it starts fresh keys while reviewed() still falls back
     * only to v2 keys.
     */
    const val GUIDE_VERSION = 3

    enum class Brand { XIAOMI, OPPO, VIVO, HUAWEI, SAMSUNG, OTHER }

    enum class Step {
        NOTIFICATIONS, EXACT, QUIET_DISPLAY, RING_DISPLAY,
        FULL_SCREEN, BATTERY, AUTO_START, OEM_DISPLAY
    }

    /**
     * Lowercases manufacturer and brand joined by a space and matches substrings in the order
     * shown, so the first matching group wins; a device whose string contains "oneplus" maps to
     * OPPO, and anything unmatched maps to OTHER.
     */
    fun brand(): Brand {
        val value = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        return when {
            listOf("xiaomi", "redmi", "poco").any(value::contains) -> Brand.XIAOMI
            listOf("oppo", "oneplus", "realme").any(value::contains) -> Brand.OPPO
            listOf("vivo", "iqoo").any(value::contains) -> Brand.VIVO
            listOf("huawei", "honor").any(value::contains) -> Brand.HUAWEI
            "samsung" in value -> Brand.SAMSUNG
            else -> Brand.OTHER
        }
    }

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("lumi-permission-guide", Context.MODE_PRIVATE)

    /**
     * The current-version key wins when present; otherwise the v2 key's value is used, and false
     * when neither exists.
     */
    fun reviewed(context: Context, step: Step): Boolean =
        preferences(context).getBoolean("reviewed-v$GUIDE_VERSION-${step.name}",
            preferences(context).getBoolean("reviewed-v2-${step.name}", false))

    fun markReviewed(context: Context, step: Step) {
        preferences(context).edit().putBoolean("reviewed-v$GUIDE_VERSION-${step.name}", true).apply()
    }

    /**
     * True exactly for the two steps whose ready() result comes from the stored flag rather than
     * from a system query.
     */
    fun needsReview(step: Step) =
        step == Step.AUTO_START || step == Step.OEM_DISPLAY

    /**
     * Channels must exist before channelHigh runs, because a channel that was never created has no
     * importance and is reported as not high.
     */
    fun ensureChannels(context: Context) {
        Reminders.ensureQuietChannel(context)
        AlarmRingService.ensureChannel(context)
    }

    /**
     * Both the app-wide notification switch and, from API 33, the POST_NOTIFICATIONS runtime grant
     * must hold.
     */
    fun notificationAllowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED)

    /**
     * A missing channel yields null importance and fails; only IMPORTANCE_HIGH or above passes, so
     * a default-importance channel is reported as too low.
     */
    fun channelHigh(context: Context, channel: String): Boolean =
        context.getSystemService(NotificationManager::class.java).getNotificationChannel(channel)?.importance
            .let { it != null && it >= NotificationManager.IMPORTANCE_HIGH }

    /**
     * Before API 31 there is no exact-alarm grant to check, so the step counts as ready.
     */
    fun exact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * Full-screen intent permission is only queried from API 34; older devices count as ready.
     */
    fun fullScreen(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    fun battery(context: Context): Boolean = context.getSystemService(PowerManager::class.java)
        .isIgnoringBatteryOptimizations(context.packageName)

    /**
     * isBackgroundRestricted exists from API 28, so older devices are treated as unrestricted.
     */
    fun backgroundRestricted(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context.getSystemService(ActivityManager::class.java).isBackgroundRestricted

    /**
     * The six system steps are always listed; the two vendor steps are appended only for a
     * recognized brand, matching the brand check in missing().
     */
    fun steps(): List<Step> {
        val vendor = if (brand() == Brand.OTHER) emptyList() else listOf(Step.AUTO_START, Step.OEM_DISPLAY)
        return listOf(Step.NOTIFICATIONS, Step.EXACT, Step.QUIET_DISPLAY, Step.RING_DISPLAY,
            Step.FULL_SCREEN, Step.BATTERY) + vendor
    }

    /**
     * BATTERY needs the optimization exemption and the absence of background restriction; either
     * failing leaves it not ready.
     */
    fun ready(context: Context, step: Step): Boolean = when (step) {
        Step.NOTIFICATIONS -> notificationAllowed(context)
        Step.EXACT -> exact(context)
        Step.QUIET_DISPLAY -> channelHigh(context, "lumi-timed-reminders")
        Step.RING_DISPLAY -> channelHigh(context, "lumi-alarm-alerts-v2")
        Step.FULL_SCREEN -> fullScreen(context)
        Step.BATTERY -> battery(context) && !backgroundRestricted(context)
        Step.AUTO_START, Step.OEM_DISPLAY -> reviewed(context, step)
    }

    /**
     * ringing selects the alarm channel instead of the quiet one and adds the full-screen check.
     * For example, a non-ringing reminder on an unrecognized brand with everything granted yields
     * an empty list.
     */
    fun missing(context: Context, ringing: Boolean): List<String> {
        ensureChannels(context)
        return buildList {
            if (!notificationAllowed(context)) add("未允许通知：到点无法显示通知。")
            if (!exact(context)) add("未允许准时提醒：当前无法排定准确时间。")
            if (!channelHigh(context, if (ringing) "lumi-alarm-alerts-v2" else "lumi-timed-reminders")) add("本类通知关闭或等级较低：通知或横幅可能不显示。")
            if (ringing && !fullScreen(context)) add("未允许全屏提醒：锁屏闹钟卡片可能不显示。")
            if (!battery(context) || backgroundRestricted(context)) add("后台运行仍受省电限制：清理后台或熄屏后可能延迟或不提醒。")
            if (brand() != Brand.OTHER && !reviewed(context, Step.AUTO_START)) add("自启动/后台活动尚未核对：清理后台后系统可能阻止提醒启动。")
            if (brand() != Brand.OTHER && !reviewed(context, Step.OEM_DISPLAY)) add("后台弹出/锁屏显示尚未核对。")
        }
    }

    /**
     * App-details screen for this package, used as the last entry in every list from intents().
     */
    fun details(context: Context) = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}"))

    /**
     * Puts the package name under three different extra keys and returns the same intent, so it
     * can be chained inline.
     */
    private fun Intent.extras(context: Context) = apply {
        putExtra("extra_pkgname", context.packageName)
        putExtra("packageName", context.packageName)
        putExtra("pkg_name", context.packageName)
    }

    /**
     * Each list places the most specific screen first and the app-details page last, so some entry
     * remains even if a vendor screen is absent.
     */
    fun intents(context: Context, step: Step): List<Intent> {
        val fallback = details(context)
        return when (step) {
            Step.NOTIFICATIONS -> listOf(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName), fallback)
            Step.EXACT -> listOf(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:${context.packageName}")), fallback)
            Step.QUIET_DISPLAY, Step.RING_DISPLAY -> listOf(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, if (step == Step.QUIET_DISPLAY)
                    "lumi-timed-reminders" else "lumi-alarm-alerts-v2"), fallback)
            Step.FULL_SCREEN -> listOf(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${context.packageName}")), fallback)
            // Without the exemption, the per-app request comes first, then the general
            // optimization list. With the exemption already granted, the app battery settings
            // action, given as a literal string, comes first.
            Step.BATTERY -> if (!battery(context)) listOf(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}")),
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), fallback)
            else listOf(Intent("android.settings.APP_BATTERY_SETTINGS",
                Uri.parse("package:${context.packageName}")), fallback)
            // SAMSUNG and OTHER fall to the else branch and receive only the app-details page.
            Step.AUTO_START -> when (brand()) {
                Brand.XIAOMI -> listOf(Intent("miui.intent.action.OP_AUTO_START")
                    .addCategory(Intent.CATEGORY_DEFAULT).extras(context), fallback)
                // Keep known vendor routes as best-effort fallbacks.
                Brand.OPPO -> listOf(
                    Intent().setClassName("com.oplus.battery", "com.oplus.startupapp.view.StartupAppListActivity").extras(context),
                    Intent("com.oplus.battery.permission.startup.StartupAppListActivity").extras(context),
                    Intent().setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity").extras(context),
                    Intent().setClassName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity").extras(context),
                    fallback)
                Brand.VIVO -> listOf(Intent().setClassName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity").extras(context), fallback)
                Brand.HUAWEI -> listOf(Intent().setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity").extras(context), fallback)
                else -> listOf(fallback)
            }
            // Only one brand gets a dedicated permission-editor screen; every other brand receives
            // just the app-details page.
            Step.OEM_DISPLAY -> if (brand() == Brand.XIAOMI)
                listOf(Intent("miui.intent.action.APP_PERM_EDITOR")
                    .addCategory(Intent.CATEGORY_DEFAULT).extras(context), fallback) else listOf(fallback)
        }
    }

    /**
     * Returns user-facing instructions for the brand, covering auto-start and battery settings
     * that the app cannot query.
     */
    fun backgroundHelp(): String = when (brand()) {
        Brand.XIAOMI -> "允许启明便签“自启动/后台自启动”，在本应用省电策略选择“无限制”。自启动决定清理后台后能否启动，后台弹出决定卡片能否显示，两项都要检查。"
        Brand.OPPO -> "允许启明便签“自启动”；如有“关联启动”也检查它。部分系统不允许应用直达此开关，会打开系统设置，请选择“应用 → 自启动 → 启明便签”。本应用耗电管理也需要允许后台活动。"
        Brand.VIVO -> "在自启动/后台启动管理允许启明便签，在耗电管理允许后台高耗电/后台活动。名称随版本而异。"
        Brand.HUAWEI -> "应用启动管理中关闭自动管理，允许自启动、关联启动和后台活动。名称随版本而异。"
        Brand.SAMSUNG -> "本应用电池设置中允许后台活动，确认便签没有加入休眠/深度休眠应用。"
        Brand.OTHER -> "在本应用电池设置中允许后台活动。"
    }

    /**
     * Two brands get specific wording about background pop-ups and lock-screen display; all others
     * share one general notification and full-screen message.
     */
    fun displayHelp(): String = when (brand()) {
        Brand.XIAOMI -> "允许启明便签“后台弹出界面/页面”和“锁屏显示”；同时在通知设置开启悬浮通知。"
        Brand.VIVO -> "检查启明便签“后台弹出界面”和锁屏显示，同时开启悬浮通知。"
        else -> "检查本应用通知管理的横幅/悬浮通知和锁屏通知；系统提供“发送全屏通知/锁屏上方显示”时也允许闹钟提醒。"
    }
}
