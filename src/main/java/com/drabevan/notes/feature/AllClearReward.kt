/*
 * Shows a short "all done" badge near the top of the screen when the store emits an all-clear
 * event for the current account. Each new event sequence number resets the local show flag and the
 * progress animatable, and restarts one effect that keeps the badge up for 800 ms and then hides
 * it. The badge appears only while the caller passes visible and the screen is resumed. With
 * reduced motion it skips the burst of dots and the enter and exit transitions.
 */
package com.drabevan.notes.feature

import android.os.SystemClock
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.drabevan.notes.core.PreviewStore
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun AllClearReward(store: PreviewStore, visible: Boolean) {
    val event by store.allClear.collectAsState()
    // Collected as state so the badge hides when the screen leaves RESUMED and is considered again
    // on return.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val context = LocalContext.current
    // 每次新事件读取系统动画时长缩放；为 0 时视为减弱动效，不播放动画。
    val animatorScale = remember(event?.sequence) {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }
    val reduceMotion = animatorScale == 0f
    // Keyed on the sequence, so a new event starts hidden and a repeated sequence value does not
    // replay the badge.
    var visibleEvent by remember(event?.sequence) { mutableStateOf(false) }
    // Recreated for each event, so every burst starts from 0.
    val progress = remember(event?.sequence) { Animatable(0f) }
    LaunchedEffect(event?.sequence) {
        // Events for another account, or whose until deadline has already passed, are ignored.
        // until is compared with elapsedRealtime, so it is read as a deadline on the
        // time-since-boot clock.
        if (event?.owner == store.account && event!!.until > SystemClock.elapsedRealtime()) {
            visibleEvent = true
            if (reduceMotion) {
                // Keeps the badge up as long as the animated path does, without moving progress.
                delay(800)
            } else {
                progress.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
            }
            visibleEvent = false
        }
    }
    Box(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 64.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The 800 ms window runs even while this condition is false, so an event that arrives
        // while hidden or paused is not shown later.
        AnimatedVisibility(
            visible = visibleEvent && visible && lifecycleState.isAtLeast(Lifecycle.State.RESUMED),
            enter = if (reduceMotion) {
                EnterTransition.None
            } else {
                fadeIn(tween(120)) + scaleIn(tween(180), initialScale = 0.92f)
            },
            exit = if (reduceMotion) ExitTransition.None else fadeOut(tween(100)),
        ) {
            Surface(
                modifier = Modifier.testTag("all-clear-reward"),
                shape = RoundedCornerShape(24.dp),
                color = Color.White,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (!reduceMotion) Canvas(Modifier.size(190.dp, 60.dp)) {
                        // Eight dots spaced 45 degrees apart move outward and fade as progress
                        // goes from 0 to 1.
                        repeat(8) { index ->
                            val angle = index * PI / 4
                            // The radius grows from 22 to 62 dp and is converted to pixels by
                            // density. At progress 0.5 the radius is 42 dp and alpha is 0.5, and
                            // the dot at index 2 sits straight below the centre, 42 × 0.45 ≈ 18.9
                            // dp down.
                            val distance = (22 + 40 * progress.value) * density
                            drawCircle(
                                gold.copy(alpha = (1f - progress.value).coerceIn(0f, 1f)),
                                2.dp.toPx(),
                                center = Offset(size.width / 2 + cos(angle).toFloat() * distance, size.height / 2 + sin(angle).toFloat() * distance * .45f),
                            )
                        }
                    }
                    Row(
                        Modifier.padding(horizontal = 22.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(25.dp), tint = gold)
                        Text("都完成了", color = ink, fontSize = 16.sp)
                    }
                }
            }
        }
    }
}
