/*
 * Stand-in for the device keystore: a small JCA provider named "AndroidKeyStore" (Robolectric has
 * none). KeyGenerator makes AES keys from a KeyGenParameterSpec and keeps them by alias in memory;
 * KeyStore finds and deletes them. As on a device the key material never leaves the store (a key
 * has no encoded form), so only this provider's AES/GCM cipher takes these keys. The AES-GCM work is
 * the JDK's, so a wrong key fails the tag check as it would on the device, and a key made with
 * setUserAuthenticationRequired(true) works only after FingerprintSensor authorised the operation.
 */
package com.drabevan.notes.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.ProviderException
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class DeviceKeyStore : Provider(NAME, "1.0", "device keystore stand-in") {
    init {
        offer("KeyStore", NAME) { Store() }
        offer("KeyGenerator", "AES") { Generator() }
        offer("Cipher", "AES/GCM/NoPadding") { GcmCipher() }
    }

    private fun offer(type: String, algorithm: String, make: () -> Any) = putService(object : Service(this, type, algorithm, make.javaClass.name, null, null) {
        override fun newInstance(constructorParameter: Any?) = make()
    })

    /** A key inside the store: usable by alias, never exported. */
    class DeviceKey(val alias: String, internal val secret: ByteArray, val authRequired: Boolean, val created: Date = Date()) : SecretKey {
        override fun getAlgorithm() = "AES"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Android's keystore imports a SecretKey given to setKeyEntry; this stub refuses every
         * import.
         */
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException("keys are made by KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException("keys are made by KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        /**
         * Android's key generator throws UnsupportedOperationException when initialised without a
         * KeyGenParameterSpec, not IllegalStateException as here.
         */
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
        }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            // With no key size in the spec, this stub makes 256-bit keys, whereas Android's AES
            // generator defaults to 128 bits.
            val size = if (spec.keySize > 0) spec.keySize else 256
            val key = DeviceKey(spec.keystoreAlias, ByteArray(size / 8).also { SecureRandom().nextBytes(it) }, spec.isUserAuthenticationRequired)
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    /** AES/GCM/NoPadding over a stored key; an operation on an auth-bound key waits for the sensor. */
    class GcmCipher : CipherSpi() {
        private val inner = Cipher.getInstance("AES/GCM/NoPadding")
        @Volatile internal var authorized = false

        override fun engineSetMode(mode: String?) { if (!"GCM".equals(mode, true)) throw java.security.NoSuchAlgorithmException(mode) }
        override fun engineSetPadding(padding: String?) { if (!"NoPadding".equals(padding, true)) throw javax.crypto.NoSuchPaddingException(padding) }
        override fun engineGetBlockSize() = 16
        override fun engineGetOutputSize(inputLen: Int) = inner.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = inner.iv
        override fun engineGetParameters(): AlgorithmParameters? = inner.parameters
        override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) = engineInit(opmode, key, null as AlgorithmParameterSpec?, random)
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) = engineInit(opmode, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (key !is DeviceKey) throw InvalidKeyException("not a key of this keystore")
            // The spec's purposes, block modes and paddings are never checked here. A
            // caller-provided IV for encryption is also accepted, while Android refuses it when
            // randomized encryption is required, which is the default.
            inner.init(opmode, SecretKeySpec(key.secret, "AES"), params, random ?: SecureRandom())
            // Every auth-bound key waits per operation here. Android instead throws
            // UserNotAuthenticatedException at init for a key with an authentication validity
            // duration and no recent authentication.
            authorized = !key.authRequired
            if (key.authRequired) awaiting = this
        }
        private fun permitted() { if (!authorized) throw ProviderException("Key user not authenticated") }
        override fun engineUpdateAAD(src: ByteArray?, offset: Int, len: Int) { permitted(); inner.updateAAD(src, offset, len) }
        override fun engineUpdate(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray? { permitted(); return inner.update(input, inputOffset, inputLen) }
        override fun engineUpdate(input: ByteArray?, inputOffset: Int, inputLen: Int, output: ByteArray?, outputOffset: Int): Int { permitted(); return inner.update(input, inputOffset, inputLen, output, outputOffset) }
        override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray? { permitted(); return inner.doFinal(input, inputOffset, inputLen) }
        override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int, output: ByteArray?, outputOffset: Int): Int { permitted(); return inner.doFinal(input, inputOffset, inputLen, output, outputOffset) }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        internal val keys = ConcurrentHashMap<String, DeviceKey>()
        /** The latest operation on an auth-bound key, the one a prompt on screen would authorise. */
        @Volatile internal var awaiting: GcmCipher? = null
    }
}
