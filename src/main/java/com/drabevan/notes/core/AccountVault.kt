/*
 * Keeps the signed-in session as AES-GCM ciphertext in private SharedPreferences, with the key
 * held in the Android keystore. The active account and username are stored beside it as plain
 * entries. save encrypts and session decrypts through the same key alias, and both methods are
 * synchronized on the vault instance.
 */
package com.drabevan.notes.core

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import org.json.JSONObject

class AccountVault(context: Context) {
    private val prefs = context.getSharedPreferences("lumi-account", Context.MODE_PRIVATE)

    /**
     * Returns the keystore key stored under the alias, or creates an AES key for GCM with no
     * padding the first time it is needed.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = "lumi-session"
        if (store.containsAlias(alias)) return store.getKey(alias, null) as SecretKey
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    @Synchronized
    fun session(): JSONObject? = prefs.getString("session", null)?.let {
        runCatching {
            val bytes = Base64.decode(it, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Stored as IV followed by ciphertext; any failure to decrypt counts as no session.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
            JSONObject(String(cipher.doFinal(bytes.copyOfRange(12, bytes.size)), Charsets.UTF_8))
        }.getOrNull()
    }

    @Synchronized
    fun save(session: JSONObject?, active: String? = null, username: String? = null) {
        val editor = prefs.edit()
        active?.let { editor.putString("active", it) }
        username?.let { editor.putString("username", it) }
        if (session == null) {
            check(editor.remove("session").commit())
            return
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore makes a fresh random one on every save. It is put
        // before the ciphertext so that session() can read it back from the first 12 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val data = cipher.iv + cipher.doFinal(session.toString().toByteArray(Charsets.UTF_8))
        check(editor.putString("session", Base64.encodeToString(data, Base64.NO_WRAP)).commit())
    }

    var active: String
        get() = prefs.getString("active", "guest") ?: "guest"
        set(value) { check(prefs.edit().putString("active", value).commit()) }

    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(value) { check(prefs.edit().putString("username", value).commit()) }
}
