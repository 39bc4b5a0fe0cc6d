/*
 * Stand-ins for the device parts a Robolectric run lacks, used by the tests only.
 * install() registers the keystore stand-in (DeviceKeyStore, the "AndroidKeyStore" provider) once.
 * The fingerprint sensor stand-in (FingerprintSensor) is a Robolectric shadow of BiometricPrompt,
 * so it is named in src/test/resources/robolectric.properties instead.
 */
package com.drabevan.notes.stubs

import java.security.Security

object DeviceStubs {
    /** Idempotent; a provider left by an earlier sandbox's class loader is replaced. */
    fun install() = synchronized(this) {
        if (Security.getProvider(DeviceKeyStore.NAME) !is DeviceKeyStore) {
            Security.removeProvider(DeviceKeyStore.NAME)
            Security.addProvider(DeviceKeyStore())
        }
    }
}
