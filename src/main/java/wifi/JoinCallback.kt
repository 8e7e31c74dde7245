/*
 * Network callback for one Wi-Fi request. When the network appears, it binds the whole process to
 * it and answers "ok", or "bindFailed" if the bind is refused. When the request cannot be met, it
 * answers "unavailable".
 */
package wifi

import android.net.ConnectivityManager
import android.net.Network
import plugin.ChannelResult
import top.eltelin.power.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

// Waits for the strip's Wi-Fi requested by joinStrip; the shared flag makes the call answer once.
class JoinCallback(
    val cm: ConnectivityManager,
    val answered: AtomicBoolean,
    val activity: MainActivity,
    val result: ChannelResult
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // The process is bound so the app's sockets reach the strip over a network without internet.
        val ok = cm.bindProcessToNetwork(network)
        // If onUnavailable fires after this, its answer is dropped; NetworkChannelTest fires both
        // and sees only "ok".
        MainActivity.replyOnce(answered, activity, result, if (ok) "ok" else "bindFailed")
    }

    override fun onUnavailable() {
        // Launcher triggers this for every join whose SSID is not among the networks in range.
        MainActivity.replyOnce(answered, activity, result, "unavailable")
    }
}
