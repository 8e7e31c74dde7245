// Stand-in for the device's Android key store: makes EC pairs in Java and keeps them by alias.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "key store stand-in") {
    init {
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    /** A generated key as the key store holds it; the spec says whether StrongBox was asked for. */
    class Entry(val keyPair: KeyPair, val spec: KeyGenParameterSpec)

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Another spec type fails here with ClassCastException, where the device key store
            // throws InvalidAlgorithmParameterException.
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            // Bouncy Castle, which the Robolectric host always registers, does the EC arithmetic.
            val generator = KeyPairGenerator.getInstance("EC", "BC")
            generator.initialize(spec.algorithmParameterSpec)
            val pair = generator.generateKeyPair()
            // Keys live only in this in-memory map for the process, unlike the device key store,
            // which keeps them across restarts.
            keys[spec.keystoreAlias] = Entry(pair, spec)
            return pair
        }
    }

    companion object {
        /** Keys made so far, by alias. */
        val keys = ConcurrentHashMap<String, Entry>()
    }
}
