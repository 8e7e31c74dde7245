package top.eltelin.power

import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import app.handlers.CallDispatcher
import app.transport.CallbackDispatcher
import app.transport.ReplyRunnable
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.view.StrongBox
import plugin.ChannelResult
import wifi.JoinCallback
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : FlutterActivity() {

    /**
     * Bound to the main looper, so replyOnce can hand replies to the main thread from any thread.
     */
    val handler = Handler(Looper.getMainLooper())

    // Result waiting for the answer to the permission request
    val permissionRequestCode = 7731
    /**
     * Cleared in onRequestPermissionsResult before it is answered, so a second result with the
     * same request code finds null and sends nothing.
     */
    var pendingPermissionCallback: ChannelResult? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val delegate = delegate
        // Generated plugins are registered only when there is no delegate or its host did not
        // provide the engine.
        if (delegate == null || !delegate.host.providedEngine) {
            GeneratedPluginRegistrant.registerWith(flutterEngine)
        }
        // Both channels share this messenger, and each handler is given this activity as well as
        // its number.
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // ── Network / WiFi ──────────────────────────────────────────────────
        MethodChannel(messenger, "smart_strip/network").setMethodCallHandler(CallbackDispatcher(17, this))

        // ── Key store ───────────────────────────────────────────────────────
        MethodChannel(messenger, "smart_strip/keys").setMethodCallHandler(CallDispatcher(28, this))
    }

    /**
     * Kept so that onDestroy can unregister it from ConnectivityManager.
     */
    var pendingNetworkCallback: JoinCallback? = null

    override fun onDestroy() {
        // Unbind the process from any bound network
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Passing null clears any network binding for the whole process.
        cm.bindProcessToNetwork(null)
        // Any failure to unregister is ignored, and the field is then cleared.
        pendingNetworkCallback?.let { cb -> try { cm.unregisterNetworkCallback(cb) } catch (e: Exception) {} }
        pendingNetworkCallback = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            val cb = pendingPermissionCallback
            pendingPermissionCallback = null
            if (cb != null) {
                // An empty grantResults array counts as not granted, and so does any single
                // denial; for example, [GRANTED, DENIED] answers status "denied".
                val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                cb.success(if (allGranted) scanWifiNetworks() else mapOf("status" to "denied"))
            }
        }
    }

    /**
     * The checks run in order and return at the first failure. Wi-Fi off gives "off", location off
     * gives "location_off", and a SecurityException while reading results gives "denied".
     * Otherwise it returns "ok" with a list of networks.
     */
    fun scanWifiNetworks(): Map<String, Any?> {
        val wm = applicationContext.getSystemService(android.content.Context.WIFI_SERVICE) as WifiManager
        if (!wm.isWifiEnabled) return mapOf("status" to "off")

        // Check if location is actually enabled
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // API 28 and later ask for the location setting directly. Older versions accept either the
        // GPS or the network provider.
        val locationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            lm.isLocationEnabled
        else
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!locationEnabled) return mapOf("status" to "location_off")

        // Failures to start a scan are ignored, and scanResults still returns whatever list the
        // system already holds.
        try { wm.startScan() } catch (_: Exception) {}
        val results = try { wm.scanResults } catch (_: SecurityException) {
            return mapOf("status" to "denied")
        }

        Log.i("strip", "wifi scan: ${results.size} results")
        return mapOf(
            "status" to "ok",
            "networks" to results.mapNotNull { r ->
                // Strip the surrounding quotes from the SSID text
                val ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // On API 33 and later, the quote characters at both ends are trimmed from the
                    // text, so "\"Home\"" becomes Home.
                    r.wifiSsid?.toString()?.trim('"')
                else
                    @Suppress("DEPRECATION") r.SSID
                // Entries whose SSID is null or empty are dropped. Each other entry carries its
                // ssid, the signal level as rssi and the frequency as freq.
                if (ssid.isNullOrEmpty()) null
                else mapOf("ssid" to ssid, "rssi" to r.level, "freq" to r.frequency)
            }
        )
    }

    companion object {
        /**
         * Exposed to Java as a static field.
         */
        @JvmField
        val INITIAL_STATE = 0

        // EC P-256 signing key in the Android key store
        @JvmStatic
        @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
        fun generateKeyPair(alias: String, strongBox: Boolean) {
            // The key is usable only for signing, with SHA-256 digests on the P-256 curve, and is
            // stored under the given alias.
            val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests("SHA-256")
            // StrongBox.request is called only when the flag is set and the API level is 28 or
            // higher.
            if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                StrongBox.request(builder)
            }
            val generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
            generator.initialize(builder.build())
            // The returned pair is not used here, since the key stays in AndroidKeyStore under the
            // alias.
            generator.generateKeyPair()
        }

        // Posts the reply on the main thread, at most once per flag
        @JvmStatic
        fun replyOnce(replied: AtomicBoolean, activity: MainActivity, result: ChannelResult, value: String) {
            // Only the first caller to flip the flag from false to true posts a reply. A later
            // call with the same flag, from any thread, does nothing.
            if (replied.compareAndSet(false, true)) {
                activity.handler.post(ReplyRunnable(result, value))
            }
        }
    }

}
