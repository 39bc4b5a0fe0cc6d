/*
 * Returns a pointer-input handler that reorders one folder within store.folders by a vertical drag
 * that starts after a long press. The offset builds up across drag events and is reset to zero on
 * end or cancel. The store is persisted only at those two points, not after each move.
 */
package com.drabevan.notes.feature

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.drabevan.notes.core.PreviewStore

fun FolderDragHandler(
    store: PreviewStore,
    dragOffset: MutableFloatState,
    density: Float,
    folder: String,
): suspend PointerInputScope.() -> Unit = {
    detectDragGesturesAfterLongPress(
        onDragEnd = {
            dragOffset.floatValue = 0f
            store.persist()
        },
        onDragCancel = {
            dragOffset.floatValue = 0f
            store.persist()
        },
        onDrag = { change, drag ->
            change.consume()
            dragOffset.floatValue += drag.y
            // Once the vertical drag passes 48dp, move the folder one slot up or down.
            val threshold = 48f * density
            if (kotlin.math.abs(dragOffset.floatValue) > threshold) {
                // The folder is looked up by value on every crossing, because earlier moves in the
                // same gesture change its index.
                val currentIndex = store.folders.indexOf(folder)
                // A positive offset means a downward drag, so the target is the next slot.
                // coerceIn keeps edge folders in place: index 0 dragged up stays 0, and no move
                // happens.
                val targetIndex = (currentIndex + if (dragOffset.floatValue > 0f) 1 else -1)
                    .coerceIn(0, store.folders.lastIndex)
                if (currentIndex != targetIndex) {
                    store.folders.removeAt(currentIndex)
                    store.folders.add(targetIndex, folder)
                }
                // Resetting after each crossing means a long drag moves the folder one slot per
                // 48dp, rather than jumping several slots at once.
                dragOffset.floatValue = 0f
            }
        },
    )
}
