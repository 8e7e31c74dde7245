/*
 * Robolectric tests of MainActivity's two channels. They cover unbind and unknown methods on the
 * network and keys channels, generateKeyPair with and without StrongBox, and an empty alias.
 */
package top.eltelin.power

import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance per method, so each test gets a freshly started activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsAndBothChannelsAnswer() {
        assertEquals(listOf(true), activity.call("smart_strip/network", "unbind").answers)
        assertEquals(listOf("notImplemented"), activity.call("smart_strip/network", "reboot").answers)
        assertEquals(listOf("notImplemented"), activity.call("smart_strip/keys", "deleteKey").answers)
    }

    @Test
    fun generateKeyPairMakesSigningKeyInKeyStore() {
        // Registers the provider whose keys map records each generated spec and key pair by alias.
        Security.addProvider(AndroidKeyStoreProvider())
        for (strongBox in listOf(true, false)) {
            val alias = "strip-$strongBox"
            assertEquals(listOf("ok"), activity.call("smart_strip/keys", "generateKeyPair", mapOf("alias" to alias, "strongBox" to strongBox)).answers)
            val entry = AndroidKeyStoreProvider.keys.getValue(alias)
            // Each pair must be an EC key on secp256r1, whose field is 256 bits, with SHA-256 as
            // its only digest. The StrongBox flag must follow the argument in both rounds.
            assertEquals(strongBox, entry.spec.isStrongBoxBacked)
            assertEquals("secp256r1", (entry.spec.algorithmParameterSpec as ECGenParameterSpec).name)
            assertEquals(setOf("SHA-256"), entry.spec.digests.toSet())
            assertEquals(256, (entry.keyPair.public as ECPublicKey).params.curve.field.fieldSize)
        }
    }

    @Test
    fun emptyAliasIsAnsweredWithError() {
        Security.addProvider(AndroidKeyStoreProvider())
        // An empty alias fails the key store's own check and is answered as an error.
        val reply = activity.call("smart_strip/keys", "generateKeyPair", mapOf("alias" to ""))
        assertTrue(reply.answers.single().toString().startsWith("error:keystore:"))
    }
}
