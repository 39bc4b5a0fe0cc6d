/*
 * Password key derivation and AES-GCM sealing helpers. `encrypt` produces base64 of a random
 * 12-byte IV followed by ciphertext and a 16-byte tag, and `decrypt` reverses it. The purpose
 * string is bound as AAD, so a value sealed for one purpose fails to open under another.
 */
package com.drabevan.notes.core

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PrivateCrypto {
  const val ITERATIONS = 600_000

  /**
   * Uses a new `SecureRandom` each call; the default size is 32 bytes.
   */
  fun random(size: Int = 32) = ByteArray(size).also { SecureRandom().nextBytes(it) }
  fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
  fun decode(value: String) = Base64.getDecoder().decode(value)

  /**
   * PBKDF2-HMAC-SHA256 with 600,000 iterations yields 256 bits, i.e. a 32-byte AES key, from a
   * 16-byte salt.
   */
  fun derive(password: CharArray, salt: ByteArray): ByteArray {
    require(salt.size == 16)
    val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
    return try {
      SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    } finally {
      // Clears the spec's internal copy of the password; the caller's array is left as is.
      spec.clearPassword()
    }
  }

  fun encrypt(key: ByteArray, bytes: ByteArray, purpose: String): String {
    val iv = random(12)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    cipher.updateAAD(purpose.toByteArray())
    return encode(iv + cipher.doFinal(bytes))
  }

  fun decrypt(key: ByteArray, value: String, purpose: String): ByteArray {
    val raw = decode(value)
    // 12 IV bytes plus 16 tag bytes is the minimum, so 28 bytes decrypts to an empty result.
    require(raw.size >= 12 + 16)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw.copyOfRange(0, 12)))
    cipher.updateAAD(purpose.toByteArray())
    // A wrong key, wrong purpose or altered data throws `AEADBadTagException`.
    return cipher.doFinal(raw.copyOfRange(12, raw.size))
  }
}
