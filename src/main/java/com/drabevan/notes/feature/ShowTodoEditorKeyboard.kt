/*
 * Focuses the input and shows the keyboard only after the dialog window has focus and a further
 * 320 ms have passed.
 */
package com.drabevan.notes.feature

import android.view.View
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

internal suspend fun showTodoEditorKeyboard(
    dialogView: View,
    inputFocus: FocusRequester,
    dialogKeyboard: SoftwareKeyboardController?
) {
    // Polls in 32 ms steps, and cancelling the coroutine ends the wait.
    while (!dialogView.hasWindowFocus()) delay(32)
    delay(320)
    inputFocus.requestFocus()
    dialogKeyboard?.show()
}
