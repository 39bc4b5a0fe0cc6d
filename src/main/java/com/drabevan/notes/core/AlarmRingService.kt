package com.drabevan.notes.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import com.drabevan.notes.AlarmActivity
import com.drabevan.notes.R

/**
 * Rings one alarm todo in the foreground: sound, vibration and a full-screen notification that
 * opens AlarmActivity. RING starts it; STOP ends it, SNOOZE ends it and reminds again in 5
 * minutes, DONE completes the todo and ends it.
 */
class AlarmRingService : Service() {
    private var ringtone: Ringtone? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val account = intent?.getStringExtra("account").orEmpty()
        val id = intent?.getStringExtra("id").orEmpty()
        val due = intent?.getStringExtra("due").orEmpty()
        val context = applicationContext
        when (intent?.action) {
            "RING" -> ring(account, id, due, intent.getStringExtra("text").orEmpty())
            "STOP" -> end(account, id, due)
            "SNOOZE" -> {
                end(account, id, due)
                Thread { Reminders.snooze(context, account, id, due) }.start()
            }
            "DONE" -> {
                end(account, id, due)
                // completeTodoForOwner refuses when the account changed since the alarm rang.
                Thread { runCatching { PreviewStore.get(context).completeTodoForOwner(account, id, true) } }.start()
            }
            else -> silence()
        }
        return START_NOT_STICKY
    }

    private fun ring(account: String, id: String, due: String, text: String) {
        ensureChannel(this)
        // A new alarm replaces the one ringing.
        stopSound()
        ringing = key(account, id, due)
        val screen = Intent(this, AlarmActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .putExtra("account", account).putExtra("id", id).putExtra("due", due)
        val full = PendingIntent.getActivity(this, ringing.hashCode(), screen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        fun action(name: String) = PendingIntent.getService(this, (ringing + name).hashCode(),
            actionIntent(this, name, account, id, due), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle(text.ifEmpty { "待办提醒" })
            .setContentText("待办已到提醒时间")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
            .addAction(0, "停止响铃", action("STOP"))
            .addAction(0, "稍后5分钟", action("SNOOZE"))
            .addAction(0, "完成待办", action("DONE"))
            .build()
        startForeground(NOTIFICATION, notification)
        val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
            audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
        // Vibrates 800 ms on, 800 ms off, repeating from index 0 until stopped.
        vibrator().vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
    }

    private fun vibrator(): Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        getSystemService(VibratorManager::class.java).defaultVibrator
    else getSystemService(Vibrator::class.java)

    private fun stopSound() {
        ringtone?.stop()
        ringtone = null
        vibrator().cancel()
    }

    /** An action for another alarm leaves the one ringing alone. */
    private fun end(account: String, id: String, due: String) {
        if (ringing == null || isRinging(account, id, due)) silence()
    }

    private fun silence() {
        stopSound()
        ringing = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        stopSound()
        ringing = null
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "lumi-alarm-alerts-v2"
        private const val NOTIFICATION = 7301

        @Volatile private var ringing: String? = null

        private fun key(account: String, id: String, due: String) = "$account|$id|$due"

        fun isRinging(account: String, id: String, due: String) = ringing == key(account, id, due)

        fun actionIntent(context: Context, action: String, account: String, id: String, due: String): Intent =
            Intent(context, AlarmRingService::class.java).setAction(action)
                .putExtra("account", account).putExtra("id", id).putExtra("due", due)

        fun ensureChannel(context: Context) {
            // The service plays the sound and vibration itself, so the channel stays silent.
            val channel = NotificationChannel(CHANNEL, "闹钟弹出提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
