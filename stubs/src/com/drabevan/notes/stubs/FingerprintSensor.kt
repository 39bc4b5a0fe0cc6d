/*
 * Stand-in for the fingerprint sensor behind android.hardware.biometrics.BiometricPrompt, which a
 * Robolectric run lacks: a shadow (named in src/test/resources/robolectric.properties) that keeps
 * the prompt a caller opened until the enrolled finger touches it (touch) or the user dismisses it
 * (cancel). A touch authorises the prompt's keystore operation (DeviceKeyStore) and hands its
 * CryptoObject back in the result, as the device does; a dismissed or cancelled prompt refuses.
 */
package com.drabevan.notes.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = BiometricPrompt::class, minSdk = Build.VERSION_CODES.P)
class FingerprintSensor {
    class Prompt(val crypto: BiometricPrompt.CryptoObject, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

    @Implementation
    fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        val prompt = Prompt(crypto, executor, callback)
        shown = prompt
        cancel.setOnCancelListener { if (shown === prompt) refuse(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "指纹操作已取消") }
    }

    companion object {
        /** The prompt on screen, if any. */
        @Volatile var shown: Prompt? = null
            private set

        /** The enrolled finger touches the sensor. */
        fun touch() {
            val prompt = checkNotNull(shown) { "no fingerprint prompt is open" }
            shown = null
            DeviceKeyStore.awaiting?.authorized = true
            prompt.executor.execute { prompt.callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(prompt.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)) }
        }

        /** The user dismisses the prompt. */
        fun cancel() = refuse(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "已取消")

        private fun refuse(code: Int, message: String) {
            val prompt = checkNotNull(shown) { "no fingerprint prompt is open" }
            shown = null
            prompt.executor.execute { prompt.callback.onAuthenticationError(code, message) }
        }
    }
}
