/*
 * Stand-in for the device's Android Keystore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec (alias and key
 * size) and keeps the key in memory under that alias. The vault's real AES-GCM runs on the key it hands out.
 */
package stubs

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreNaMemoria : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Armazem::class.java.name)
        put("KeyGenerator.AES", Gerador::class.java.name)
    }

    class Armazem : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(chaves.keys.toList())
        override fun engineSize() = chaves.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            chaves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Gerador : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val pedido = checkNotNull(spec) { "KeyGenParameterSpec required" }
            val bytes = ByteArray(pedido.keySize / 8).also { SecureRandom().nextBytes(it) }
            // Unlike the Android Keystore, whose keys return null from getEncoded, this is a plain
            // SecretKeySpec whose bytes can be read. The purposes, block modes and paddings in the
            // spec are ignored here, while the real Keystore restricts the key to them.
            return SecretKeySpec(bytes, "AES").also { chaves[pedido.keystoreAlias] = it }
        }
    }

    companion object {
        private val chaves = ConcurrentHashMap<String, SecretKey>()

        /** Installs the provider as the device has it. */
        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreNaMemoria())
        }
    }
}
