/*
 * Imports the image at a Uri into the store's media directory through NoteMedia and returns its
 * String result.
 */
package com.drabevan.notes.feature

import android.content.Context
import android.net.Uri
import com.drabevan.notes.core.NoteMedia
import com.drabevan.notes.core.PreviewStore

internal suspend fun importImageFromUri(context: Context, uri: Uri, store: PreviewStore): String =
    NoteMedia.importImage(context, uri, store.mediaDirectory)
