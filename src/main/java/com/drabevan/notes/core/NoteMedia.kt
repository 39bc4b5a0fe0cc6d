package com.drabevan.notes.core

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

/**
 * Reads picked images: into the account's media folder (served by OfflineEditor as
 * https://lumi.local/media/<name>) or as bytes for the private vault.
 */
object NoteMedia {
    /**
     * Copies the image into dir under a new "<uuid>.<png|webp|jpg>" name and returns that name.
     */
    fun importImage(context: Context, uri: Uri, dir: File): String {
        val bytes = privateImage(context, uri)
        val extension = when {
            bytes.firstOrNull() == 0x89.toByte() -> "png"
            String(bytes.take(4).map { it.toInt().toChar() }.toCharArray()) == "RIFF" -> "webp"
            else -> "jpg"
        }
        val name = "${UUID.randomUUID()}.$extension"
        dir.mkdirs()
        File(dir, name).writeBytes(bytes)
        return name
    }

    /**
     * The image's bytes; the vault takes at most 12,582,912 bytes per image.
     */
    fun privateImage(context: Context, uri: Uri): ByteArray {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("图片读取失败")
        require(bytes.size <= 12_582_912) { "图片不能超过12MB" }
        return bytes
    }
}
