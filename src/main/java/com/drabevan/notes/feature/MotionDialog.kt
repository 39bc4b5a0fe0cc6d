/*
 * Shows a dialog whose content fades in and slides up into place, plus a helper that turns the
 * system animator duration scale into an exit wait time. MotionDialog keeps its own entered flag,
 * which follows visible, and animates one alpha value toward it. That single value drives both
 * opacity and vertical offset.
 */
package com.drabevan.notes.feature

import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Exit animation length, scaled by the system animator duration scale.
@Composable fun motionExitMillis(): Long {
    val context = LocalContext.current
    // A missing setting reads as 1, and the value is clamped to 0..10.
    val scale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f).coerceIn(0f, 10f)
    // For example, a scale of 0.5 gives 110 ms, and a scale of 0 gives 0.
    return (220 * scale).toLong()
}

@Composable fun MotionDialog(onDismissRequest: () -> Unit, properties: DialogProperties = DialogProperties(), visible: Boolean = true, content: @Composable () -> Unit) {
    // Starting false makes the first frame draw at alpha 0, so the effect below has a change to
    // animate.
    var entered by remember { mutableStateOf(false) }
    LaunchedEffect(visible) { entered = visible }
    val alpha by animateFloatAsState(if (entered) 1f else 0f, tween(220), label = "panel-motion")
    // The offset is 36 dp at alpha 0 and 18 dp at alpha 0.5. When visible is false the content
    // only fades; the Dialog stays until the caller removes it.
    Dialog(onDismissRequest, properties) { Box(Modifier.graphicsLayer { this.alpha = alpha; translationY = (1f - alpha) * 36 * density }) { content() } }
}
