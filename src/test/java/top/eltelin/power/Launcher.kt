/*
 * Drives the app from the command line under Robolectric. It puts the networks named in the
 * networks property into the scan results, starts MainActivity, then sends each call from the
 * calls property through the engine's messenger and prints every answer. After each call it plays
 * the system's part: it grants the newest permission request, and answers each new network
 * callback with a connected Wi-Fi network if the call's ssid is in range, or with unavailable if
 * not. The file also holds helpers the other tests share for scan results, connected networks,
 * recorded replies, permission answers and calls.
 */
package top.eltelin.power

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import android.os.Looper
import channel.MethodInvocation
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import plugin.ChannelResult
import java.net.InetAddress
import java.security.Security

/**
 * The host's part of a start: Android launches MainActivity, the Dart side sends the calls of
 * -Dcalls, and the system answers what the app waits on (a user allowing permissions, Wi-Fi that
 * is in range per -Dnetworks or not).
 * mvn -q test -Dtest=Launcher -Dnetworks='ssid:level:freq,...' -Dcalls='channel method {json};...'
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun run() {
        // Registers the key store provider, so generateKeyPair calls can reach an AndroidKeyStore.
        Security.addProvider(AndroidKeyStoreProvider())
        // A missing or empty property gives no networks. Each entry splits on ':' into ssid, level
        // and frequency, so "Strip-01:-40:2412" becomes one scan result; an entry with fewer than
        // three parts throws.
        val inRange = System.getProperty("networks").orEmpty().split(',').filter { it.isNotBlank() }.map { it.trim().split(':') }
        putInRange(inRange.map { (ssid, level, frequency) -> scanResult(ssid, level.toInt(), frequency.toInt()) })
        // Only the SSIDs are kept, to decide which join requests succeed.
        val ssidsInRange = inRange.map { it[0] }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val answeredCallbacks = HashSet<ConnectivityManager.NetworkCallback>()
        var answeredRequest: Any? = null
        // Calls are separated by ';' and blank entries are skipped.
        for (line in System.getProperty("calls").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            // With limit 3, spaces inside the JSON stay in the third part. For example,
            // 'smart_strip/network joinStrip {"ssid": "Strip-01"}' splits into the channel, the
            // method and the whole JSON.
            val parts = line.split(' ', limit = 3)
            // The JSON object becomes a map from key to value. Without a third part, args is null
            // and the call carries no arguments.
            val args = parts.getOrNull(2)?.let { json -> JSONObject(json).let { o -> o.keys().asSequence().associateWith<String, Any?> { o.get(it) } } }
            activity.engine.dartExecutor.binaryMessenger.send(parts[0], MethodInvocation(parts[1], args), printer(line))
            // The identity check answers each request once, even though lastRequestedPermission
            // keeps returning it after later calls.
            shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredRequest }?.let { request ->
                answeredRequest = request
                // A user taps Allow.
                activity.answerPermissions(PackageManager.PERMISSION_GRANTED)
            }
            // HashSet.add is true only the first time, so each registered callback is answered
            // once across all calls. The ssid is read from the current call's arguments, and the
            // network given has no capabilities.
            for (callback in shadowOf(cm).networkCallbacks.filter { answeredCallbacks.add(it) }) {
                // The system meets the join request when the SSID asked for is in range.
                if (args?.get("ssid") in ssidsInRange) callback.onAvailable(addWifiNetwork(cm, 100)) else callback.onUnavailable()
            }
            // Runs what handlers posted to the main thread, such as replies, so they print before
            // the next call is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
        controller.pause().stop().destroy()
    }

    /**
     * Prints each answer as the call line, an arrow, then the value, the error or notImplemented.
     */
    private fun printer(call: String) = object : ChannelResult {
        override fun success(value: Any?) = println("$call -> $value")
        override fun error(code: String, message: String?, details: Any?) = println("$call -> error($code, $message, $details)")
        override fun notImplemented() = println("$call -> notImplemented")
    }
}

/**
 * A scan result whose SSID is built from the string's bytes.
 */
internal fun scanResult(ssid: String, level: Int, frequency: Int) = ScanResult().apply {
    wifiSsid = WifiSsid.fromBytes(ssid.toByteArray())
    this.level = level
    this.frequency = frequency
}

/**
 * Replaces the scan results that the application's WifiManager shadow returns.
 */
internal fun putInRange(results: List<ScanResult>) {
    val wm = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    shadowOf(wm).setScanResults(results)
}

/** A connected Wi-Fi network with these capabilities (none: no internet), and an address if given. */
internal fun addWifiNetwork(cm: ConnectivityManager, id: Int, vararg capabilities: Int, address: String? = null, vpn: Boolean = false) =
    ShadowNetwork.newInstance(id).also { network ->
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        // The Wi-Fi transport is always present; vpn adds the VPN transport beside it.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            if (vpn) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            capabilities.forEach { shadowOf(caps).addCapability(it) }
        })
        if (address != null) shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName(address), 24))
        })
    }

/** What a call was answered with, in order: values, "error:code:message" or "notImplemented". */
internal class Reply : ChannelResult {
    /**
     * Answers are kept in arrival order, so tests can compare the whole list.
     */
    val answers = ArrayList<Any?>()
    override fun success(value: Any?) { answers.add(value) }
    /**
     * details is printed with its toString, so a map shows as {key=value, ...}.
     */
    override fun error(code: String, message: String?, details: Any?) { answers.add("error:$code:$message:$details") }
    override fun notImplemented() { answers.add("notImplemented") }
}

/** Answers the last permission request with this result for each permission, as the user would. */
internal fun MainActivity.answerPermissions(result: Int) {
    val request = shadowOf(this).lastRequestedPermission
    // Granting first means checks made while the result is handled see the permissions as held; a
    // denial grants nothing.
    if (result == PackageManager.PERMISSION_GRANTED) shadowOf(application).grantPermissions(*request.requestedPermissions)
    // Every requested permission receives the same result.
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { result })
}

/** Sends a call through the engine's messenger as the Dart side does, then runs what was posted. */
internal fun MainActivity.call(channel: String, method: String, args: Map<String, Any?>? = null) = Reply().also {
    engine.dartExecutor.binaryMessenger.send(channel, MethodInvocation(method, args), it)
    // Handlers that post their answer instead of replying at once are run here. A reply that waits
    // on the user or the system stays empty until the test plays that part.
    shadowOf(Looper.getMainLooper()).idle()
}
