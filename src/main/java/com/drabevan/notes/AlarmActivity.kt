/*
 * Shows a full-screen alarm page, over the lock screen, for a to-do reminder that is ringing in
 * AlarmRingService. The alarm is identified by the account, id and due strings from the launch
 * intent. If the service does not report that alarm as ringing, the activity closes at once.
 * Otherwise it builds a Compose screen whose buttons send STOP, SNOOZE or DONE action intents back
 * to the service and then close the page. A polling effect also closes the page when the ringing
 * ends some other way.
 */
package com.drabevan.notes

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevan.notes.core.AlarmRingService
import kotlinx.coroutines.delay
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class AlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showRing()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent is needed because showRing reads its extras from intent.
        // Without this, a second alarm delivered to the running activity would be checked and
        // shown with the first alarm's account, id and due.
        setIntent(intent)
        showRing()
    }

    private fun showRing() {
        // Missing extras become empty strings, so isRinging and the action intents always receive
        // non-null values.
        val account = intent.getStringExtra("account").orEmpty()
        val id = intent.getStringExtra("id").orEmpty()
        val due = intent.getStringExtra("due").orEmpty()
        // This guard runs before any lock-screen or screen-on flag is set. A launch for an alarm
        // that has already stopped closes without waking the display.
        if (!AlarmRingService.isRinging(account, id, due)) {
            finish()
            return
        }
        // API 27 added these activity methods. Older releases get the same effect through the
        // window flags in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // This keeps the display awake for as long as the page is visible. It is not tied to the
        // ringing state.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(primary = Color(0xFFD39900)),
            ) {
                // The effect is keyed on id and due, so a new intent with a different alarm
                // restarts the loop. Checking every 250 ms means the page closes within about a
                // quarter second after the service stops ringing.
                LaunchedEffect(id, due) {
                    while (AlarmRingService.isRinging(account, id, due)) delay(250)
                    finish()
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFFFFBEE))
                        .systemBarsPadding()
                        .padding(28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("启明便签", color = Color(0xFFD39900), fontSize = 22.sp)
                    Spacer(Modifier.height(32.dp))
                    // The time is read when this content composes. Nothing here schedules a
                    // recomposition, so the text keeps the minute at which the screen was drawn.
                    val time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                    Text(time, fontSize = 56.sp)
                    Text("待办已到提醒时间", fontSize = 20.sp)
                    Spacer(Modifier.height(40.dp))
                    // Each button passes the same account, id and due as the launch intent, so the
                    // service receives the identity of the alarm being shown. finish() follows at
                    // once, without waiting for the service to act.
                    Button(
                        onClick = {
                            startService(
                                AlarmRingService.actionIntent(
                                    this@AlarmActivity,
                                    "STOP",
                                    account,
                                    id,
                                    due,
                                ),
                            )
                            finish()
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                    ) { Text("停止响铃", fontSize = 18.sp) }
                    // Only the action name and the alarm identity go to the service. The
                    // five-minute figure appears only in the button label and is not passed from
                    // here.
                    OutlinedButton(
                        onClick = {
                            startService(
                                AlarmRingService.actionIntent(
                                    this@AlarmActivity,
                                    "SNOOZE",
                                    account,
                                    id,
                                    due,
                                ),
                            )
                            finish()
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(56.dp),
                    ) { Text("稍后5分钟", fontSize = 18.sp) }
                    // This sends the DONE action, and the button label describes it as completing
                    // the to-do.
                    TextButton(
                        onClick = {
                            startService(
                                AlarmRingService.actionIntent(
                                    this@AlarmActivity,
                                    "DONE",
                                    account,
                                    id,
                                    due,
                                ),
                            )
                            finish()
                        },
                        modifier = Modifier.padding(top = 12.dp),
                    ) { Text("完成待办", fontSize = 18.sp) }
                }
                // 返回键等同于停止响铃。
                BackHandler {
                    startService(
                        AlarmRingService.actionIntent(
                            this@AlarmActivity,
                            "STOP",
                            account,
                            id,
                            due,
                        ),
                    )
                    // Closing right after sending matters here: otherwise the page would stay open
                    // until the polling loop notices that the ringing has stopped.
                    finish()
                }
            }
        }
    }
}
