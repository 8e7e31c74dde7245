/*
 * Flags an Android key-generation spec builder so that the key it generates is StrongBox-backed.
 */
package io.flutter.view

import android.security.keystore.KeyGenParameterSpec

object StrongBox {
    // Asks for the key to live in StrongBox; only called on API 28 and up, where the setter exists.
    @JvmStatic
    fun request(builder: KeyGenParameterSpec.Builder) {
        builder.setIsStrongBoxBacked(true)
    }
}
