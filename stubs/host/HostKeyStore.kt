/*
 * Stand-in for the device's "AndroidKeyStore" (stubs/host): Robolectric has no Android keystore, and
 * MasterKey/EncryptedSharedPreferences (the pairing credentials) need one. Keys live in memory, in
 * the JVM that runs the app; AES keys are generated for the KeyGenParameterSpec the app asks for.
 */
package stubs.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class HostKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Spi::class.java.name)
        // Only the keystore and the AES key generator are registered. The platform's
        // AndroidKeyStore provider also offers key pair generators, HMAC key generators and its
        // own ciphers, and none of these exist here.
        put("KeyGenerator.AES", AesGen::class.java.name)
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, not the time the key was stored. The platform keystore keeps
         * each entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) { keys[alias] = SecretKeySpec(key, "AES") }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGen : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            // The key is plain bytes that the caller can read back through getEncoded, and the
            // spec's purposes, block modes, paddings and authentication rules are not enforced.
            // The platform keystore does not export the key material (getEncoded gives null) and
            // refuses uses the spec did not allow.
            val bytes = ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
        }
    }

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, SecretKey>()
        // Replaced on each install: an earlier Robolectric sandbox may have left its own copy.
        fun install() { Security.removeProvider("AndroidKeyStore"); Security.addProvider(HostKeyStore()) }
    }
}
