/*
 * Robolectric tests of CallbackDispatcher. Its first argument, a number or a plugin, selects how
 * the payload is used. onTaskComplete is fed finished, failed and unfinished TaskHandle objects,
 * and each target is checked: a Result list, a Reply, a wake lock, a bind request and a scheduled
 * future. The tests also cover the retry on an FID conflict, the key-event reply, and the two ways
 * createInstance makes an object.
 */
package app.transport

import android.content.Intent
import dispatch.MessagingPlugin
import installations.InstallationIdService
import keyevents.ResponseHandler
import messaging.ServiceBindRequest
import messaging.WakefulIntentHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPowerManager
import rpc.TokenRpc
import tasks.TaskHandle
import top.eltelin.power.Reply
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A TaskHandle already completed with this value.
     */
    private fun done(value: Any?) = TaskHandle().apply { setResult(value) }
    /**
     * A TaskHandle already failed with an Exception carrying this message.
     */
    private fun failed(message: String) = TaskHandle().apply { setFailure(Exception(message)) }

    /**
     * The field initializer runs only inside a constructor, so built reads false on an allocated
     * instance.
     */
    class Built { val built = true }
    /**
     * Its constructor always throws, so the test can tell whether a constructor ran.
     */
    class Throws { init { throw IllegalStateException("boom") } }

    @Test
    fun taskCompletionReachesEachKindsTarget() {
        val results = ArrayList<Result<Any?>>()
        val toResults: (Result<Any?>) -> Unit = { results.add(it) }
        // Kind 0 with a function payload hands the task's outcome to the function as a Result.
        CallbackDispatcher(0, toResults).onTaskComplete(done("v"))
        // An unfinished task is not a success and has no exception.
        CallbackDispatcher(0, toResults).onTaskComplete(TaskHandle())
        assertEquals(listOf(true, false), results.map { it.isSuccess })

        val reply = Reply()
        CallbackDispatcher(MessagingPlugin(), reply).onTaskComplete(done("token"))
        CallbackDispatcher(MessagingPlugin(), reply).onTaskComplete(failed("no network"))
        // A success answers the task's value. A failure answers an error with code
        // firebase_messaging, the message, and a details map whose code is unknown; Reply then
        // joins these into the string shown.
        assertEquals(listOf("token", "error:firebase_messaging:no network:{code=unknown, message=no network}"), reply.answers)

        val intent = Intent("messaging.RECEIVE")
        WakefulIntentHolder.holdFor(app, intent)
        CallbackDispatcher(11, intent).onTaskComplete(done(null))
        // The wake lock held by holdFor for this intent must be released once kind 11 sees the
        // task complete.
        assertEquals(false, ShadowPowerManager.getLatestWakeLock().isHeld)

        val bind = ServiceBindRequest()
        CallbackDispatcher(12, bind).onTaskComplete(done(null))
        // Kind 12 completes the bind request successfully even though the task's result is null.
        assertTrue(bind.completion.succeeded())

        val future = Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS)
        // The one-hour delay keeps the future pending, so only kind 5 can cancel it.
        CallbackDispatcher(5, future).onTaskComplete(done(null))
        assertTrue(future.isCancelled)
    }

    @Test
    fun fidConflictClearsInstallationAndRequestsNewToken() {
        val installations = InstallationIdService(app)
        val oldId = installations.id()
        val retry = CallbackDispatcher(0, TokenRpc(installations))
        val other = failed("SERVICE_NOT_AVAILABLE")
        // A failure that is not an FID conflict comes back as the very same task object.
        assertSame(other, retry.retryOnFidConflict(other))
        val token = (retry.retryOnFidConflict(failed("FID_ALREADY_USED: taken")) as TaskHandle).value()
        assertNotEquals(oldId, installations.id())
        // On FID_ALREADY_USED the stored installation id is replaced and a new token is fetched.
        // TokenRpc forms the token as "token-" plus the new id.
        assertEquals("token-" + installations.id(), token)
    }

    @Test
    fun keyEventReplyReportsHandledOnce() {
        val handled = ArrayList<Boolean>()
        // The outer dispatcher's payload is a second dispatcher, which wraps the ResponseHandler
        // that records each answer.
        val dispatcher = CallbackDispatcher(0, CallbackDispatcher(0, ResponseHandler { handled.add(it) }))
        listOf(JSONObject("""{"handled": true}"""), null, JSONObject("{}")).forEach { dispatcher.handleReply(it) }
        // Only a JSON object whose handled is true reports true. A null reply and an object
        // without the key both report false, and each reply is reported exactly once.
        assertEquals(listOf(true, false, false), handled)
    }

    @Test
    fun factoriesConstructOrAllocate() {
        // Kind 14 with a Constructor calls it, so the field initializer runs.
        assertTrue((CallbackDispatcher(14, Built::class.java.getConstructor()).createInstance() as Built).built)
        val error = runCatching { CallbackDispatcher(14, Throws::class.java.getConstructor()).createInstance() }.exceptionOrNull()!!
        assertTrue(error.message!!.contains(Throws::class.java.name))
        // A throwing constructor surfaces as an error whose message names the class and whose
        // cause is the exception that was thrown.
        assertEquals("boom", error.cause!!.message)
        // Allocation runs no constructor, so neither the field initializer nor the throw happens.
        assertEquals(false, (CallbackDispatcher(0, Built::class.java).createInstance() as Built).built)
        CallbackDispatcher(0, Throws::class.java).createInstance()
        // getPayload hands back the payload itself, here the application, for a null container.
        assertSame(app, CallbackDispatcher(0, app).getPayload(null))
    }
}
