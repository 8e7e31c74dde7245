/*
 * Robolectric tests of the smart_strip/network channel. They cover scanning Wi-Fi through the
 * permission prompt and its failure answers, opening the Wi-Fi panel, joining a strip's Wi-Fi by a
 * network request, binding to local Wi-Fi, and clearing the binding on unbind or destroy. The
 * system's part is played through Robolectric shadows.
 */
package top.eltelin.power

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkChannelTest {
    /**
     * The controller is kept so that a test can destroy the activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val channel = "smart_strip/network"

    @Test
    fun scanWifiAsksForPermissionsThenAnswersNetworks() {
        // Of these three results, one is named, one has an empty SSID and one has no SSID; only
        // the named one may appear in the answer.
        putInRange(listOf(scanResult("Strip-01", -40, 2412), scanResult("", -50, 2437), ScanResult()))
        val reply = activity.call(channel, "scanWifi")
        // No answer yet: the scan waits for the user to answer the permission prompt.
        assertEquals(emptyList<Any?>(), reply.answers)
        activity.answerPermissions(PackageManager.PERMISSION_GRANTED)
        // Each network becomes a map of ssid, rssi from the level, and freq from the frequency.
        val networks = listOf(mapOf("ssid" to "Strip-01", "rssi" to -40, "freq" to 2412))
        assertEquals(listOf(mapOf("status" to "ok", "networks" to networks)), reply.answers)
    }

    @Test
    fun scanWifiAnswersDeniedBusyOffAndLocationOff() {
        val first = activity.call(channel, "scanWifi")
        // A second scan while the first still waits on the prompt is answered busy at once. The
        // denial then answers the first scan with denied.
        assertEquals(listOf(mapOf("status" to "busy")), activity.call(channel, "scanWifi").answers)
        activity.answerPermissions(PackageManager.PERMISSION_DENIED)
        assertEquals(listOf(mapOf("status" to "denied")), first.answers)

        // Granting directly lets the later scans skip the prompt.
        shadowOf(activity.application).grantPermissions(*shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val wm = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.isWifiEnabled = false
        // With permissions held, disabled Wi-Fi is answered off.
        assertEquals(listOf(mapOf("status" to "off")), activity.call(channel, "scanWifi").answers)
        wm.isWifiEnabled = true
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        // With Wi-Fi on but location services off, the answer is location_off.
        assertEquals(listOf(mapOf("status" to "location_off")), activity.call(channel, "scanWifi").answers)
    }

    @Test
    fun openWifiSettingsStartsWifiPanel() {
        assertEquals(listOf(true), activity.call(channel, "openWifiSettings").answers)
        // The answer is true, and the activity started is the Wi-Fi settings panel.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun joinStripBindsToStripWifiAndAnswersOnceOnMainThread() {
        val reply = activity.call(channel, "joinStrip", mapOf("ssid" to "Strip-01", "passphrase" to "strip-pass"))
        // joinStrip registers exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = addWifiNetwork(cm, 100)
        callback.onAvailable(network)
        // onAvailable alone leaves the reply empty, because the answer is posted to the main
        // looper. The later onUnavailable is ignored, so idling delivers only "ok".
        assertEquals(emptyList<Any?>(), reply.answers)
        callback.onUnavailable()
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf("ok"), reply.answers)
        // The process ends up bound to the network the callback received.
        assertEquals(network, cm.boundNetworkForProcess)

        // A second join drops the binding and the first request; an unmet request answers unavailable.
        val again = activity.call(channel, "joinStrip", mapOf("ssid" to "Strip-02", "passphrase" to "strip-pass"))
        // Starting a new join has already cleared the earlier binding.
        assertNull(cm.boundNetworkForProcess)
        val second = shadowOf(cm).networkCallbacks.single()
        // The first callback was unregistered and replaced by a new one.
        assertTrue(second !== callback)
        second.onUnavailable()
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf("unavailable"), again.answers)
    }

    @Test
    fun bindToWifiPrefersLocalOnlyWifiIn192_168_1() {
        // Starting from no networks means only the networks added here count.
        shadowOf(cm).clearAllNetworks()
        addWifiNetwork(cm, 1, vpn = true)
        // A Wi-Fi network that also carries VPN is not counted, so the answer is noWifi.
        assertEquals(listOf("noWifi"), activity.call(channel, "bindToWifi").answers)
        addWifiNetwork(cm, 2, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // A validated Wi-Fi network is answered wifiHasInternet.
        assertEquals(listOf("wifiHasInternet"), activity.call(channel, "bindToWifi").answers)
        addWifiNetwork(cm, 3, address = "10.0.0.5")
        val strip = addWifiNetwork(cm, 4, address = "192.168.1.20")
        assertEquals(listOf("ok"), activity.call(channel, "bindToWifi").answers)
        assertEquals(strip, cm.boundNetworkForProcess)
    }

    @Test
    fun unbindAndDestroyClearBindingAndPendingJoin() {
        // The same checks run twice, once ending with unbind and once by destroying the activity.
        for (end in listOf({ assertEquals(listOf(true), activity.call(channel, "unbind").answers) }, { controller.destroy() })) {
            activity.call(channel, "joinStrip", mapOf("ssid" to "Strip-01", "passphrase" to "strip-pass"))
            // Binds by hand so the test can see the ending clear the binding.
            cm.bindProcessToNetwork(addWifiNetwork(cm, 100))
            end()
            assertNull(cm.boundNetworkForProcess)
            // No network callback may stay registered after either ending.
            assertEquals(emptySet<Any>(), shadowOf(cm).networkCallbacks)
        }
    }
}
