// Stand-ins for the messaging library's wakeful intents and service bind requests.
package messaging

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import tasks.TaskHandle

/** Keeps the device awake while a received intent is handled. */
object WakefulIntentHolder {
    private const val EXTRA_WAKE_LOCK_ID = "messaging.wakelockid"
    private val locks = HashMap<Int, PowerManager.WakeLock>()
    private var nextId = 1

    @JvmStatic
    @Synchronized
    fun holdFor(context: Context, intent: Intent) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "messaging:wakeful")
        lock.acquire(60_000)
        val id = nextId++
        intent.putExtra(EXTRA_WAKE_LOCK_ID, id)
        locks[id] = lock
    }

    @JvmStatic
    @Synchronized
    fun completeIntent(intent: Intent) {
        locks.remove(intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0))?.release()
    }
}

class ServiceBindRequest {
    val completion = TaskHandle()
}
