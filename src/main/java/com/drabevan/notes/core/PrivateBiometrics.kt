/*
 * Wraps a vault's content key under a biometric-gated Android Keystore AES-GCM key and later
 * unwraps it to unlock the vault. Enabling creates a fresh keystore key and encrypts
 * `contentKey()` with the cipher that `BiometricPrompt` authorizes. It then stores the IV plus
 * ciphertext as base64 in shared preferences under the owner, along with the vault epoch.
 * Unlocking rebuilds a decrypt cipher from the stored IV, checks the epoch, decrypts, and passes
 * the bytes to `vault.accept`. Setup and post-auth failures clear both the stored value and the
 * key.
 */
package com.drabevan.notes.core

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object PrivateBiometrics {
  /**
   * One preferences file holds entries for every owner, keyed by the owner string.
   */
  private fun prefs(vault: PrivateVault) = vault.store.context.getSharedPreferences("private-biometric", Context.MODE_PRIVATE)
  /**
   * Each owner gets its own keystore alias, so accounts never share a key.
   */
  private fun alias(vault: PrivateVault) = "lumi-private-${vault.owner}"

  /**
   * Only checks that a wrapped value is stored, not that the keystore key still exists.
   */
  fun enabled(vault: PrivateVault) = prefs(vault).contains(vault.owner)

  fun clear(vault: PrivateVault) {
    prefs(vault).edit().remove(vault.owner).apply()
    // `runCatching` keeps a keystore error or missing entry from failing `clear`.
    runCatching {
      val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      store.deleteEntry(alias(vault))
    }
  }

  fun authenticate(activity: Activity, vault: PrivateVault, enable: Boolean, done: (String?) -> Unit): CancellationSignal? {
    // The framework `BiometricPrompt` needs API 28, so older devices get a message and no
    // cancellation signal.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      done("这台手机请使用私密密码解锁")
      return null
    }
    // Captured so callbacks from a session that outlived a vault change can be ignored.
    val generation = vault.generation()
    return try {
      val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      if (enable) {
        // Removing the old value and key first keeps a new key from being paired with a stale
        // ciphertext.
        clear(vault)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias(vault), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setUserAuthenticationRequired(true)
          .setInvalidatedByBiometricEnrollment(true)
          .build())
        generator.generateKey()
      }
      // A missing key throws here and is handled by the catch at the end.
      val key = store.getKey(alias(vault), null) as? SecretKey ?: error("请先用私密密码进入并开启指纹")
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // Encryption lets the keystore pick the IV, read back later as `authed.iv`; decryption must
      // reuse the stored one.
      if (enable) cipher.init(Cipher.ENCRYPT_MODE, key)
      // The stored value starts with the 12-byte GCM IV
      else cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, PrivateCrypto.decode(prefs(vault).getString(vault.owner, "")!!).copyOfRange(0, 12)))
      // Returned so the caller can dismiss the prompt.
      val cancel = CancellationSignal()
      val executor = activity.mainExecutor
      val prompt = BiometricPrompt.Builder(activity)
        .setTitle(if (enable) "开启私密笔记指纹解锁" else "解锁私密笔记")
        .setNegativeButton("使用私密密码", executor) { _, _ -> done(null) }
        .build()
      // Wrapping the cipher in a `CryptoObject` ties its use to a successful authentication.
      prompt.authenticate(BiometricPrompt.CryptoObject(cipher), cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          // Drops the result if the vault generation changed or another account is active.
          if (generation != vault.generation() || vault.store.account != vault.owner) return
          runCatching {
            val authed = checkNotNull(result.cryptoObject?.cipher)
            // The owner is set as AAD on both paths, so a value wrapped for one account fails its
            // tag check under another.
            authed.updateAAD(vault.owner.toByteArray())
            if (enable) {
              val bytes = vault.contentKey()
              try {
                // Stores IV followed by ciphertext and tag. The epoch lets a later unlock detect
                // that the password changed.
                prefs(vault).edit()
                  .putString(vault.owner, PrivateCrypto.encode(authed.iv + authed.doFinal(bytes)))
                  .putInt("${vault.owner}:epoch", vault.epoch())
                  .apply()
              } finally {
                // Wipes this copy of the plaintext key even if saving throws.
                bytes.fill(0)
              }
            } else {
              // A mismatched epoch throws, so `onFailure` clears the entry and the user must
              // re-enable.
              check(prefs(vault).getInt("${vault.owner}:epoch", 0) == vault.epoch()) { "密码已变更，请先使用私密密码" }
              val encrypted = PrivateCrypto.decode(prefs(vault).getString(vault.owner, "")!!)
              // Skips the 12-byte IV; the rest is ciphertext with its 16-byte tag.
              val bytes = authed.doFinal(encrypted.copyOfRange(12, encrypted.size))
              try {
                vault.accept(bytes, generation)
              } finally {
                bytes.fill(0)
              }
            }
          }.onSuccess { done(null) }.onFailure {
            // Any failure after authentication discards the wrapped key, forcing re-enable via the
            // password.
            clear(vault)
            done("指纹暂时不可用，请使用私密密码重新开启")
          }
        }

        override fun onAuthenticationError(code: Int, message: CharSequence) {
          // Errors from a stale session are not reported.
          if (generation == vault.generation()) done(message.toString())
        }
      })
      cancel
    } catch (_: Exception) {
      // Setup errors, such as a missing or invalidated key, clear state and return no signal.
      clear(vault)
      done("指纹暂时不可用，请检查系统指纹设置，或使用私密密码")
      null
    }
  }
}
