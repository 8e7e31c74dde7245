/*
 * Bundles many unrelated callbacks behind one class: the integer kind picks which branch of each
 * interface method runs, and payload holds the object that branch casts and works on. Each kind
 * expects a specific payload type, so a dispatcher built with a mismatched pair fails with a
 * ClassCastException when the matching method runs. The branches cover event-store maintenance
 * inside database transactions, reflective object creation, key-event replies and task
 * completions. Upload sends a gzip JSON POST. A method-channel handler scans for a local Wi-Fi
 * network, joins it and binds the process to it. Methods that ignore kind, such as upload and
 * onMethodCall, assume the payload is already the type they cast to.
 */
package app.transport

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import backend.CctBackend
import backend.HttpRequest
import backend.HttpResponse
import channel.MethodHandler
import channel.MethodInvocation
import channel.ReplyHandler
import components.DependencyContainer
import components.IndexedFunction
import components.InstanceFactory
import dispatch.BoundFunction
import dispatch.MessagingPlugin
import encoders.EncodingFailure
import instances.InstanceAllocator
import instances.InstanceConstructor
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import json.JsonEncoderContext
import keyevents.ResponseHandler
import logging.TransportLog
import logs.UploadResponse
import messaging.MetricsBuilder
import messaging.ServiceBindRequest
import messaging.WakefulIntentHolder
import metrics.DropReason
import org.json.JSONException
import org.json.JSONObject
import persistence.SqlEventStore
import plugin.ChannelResult
import reflection.ReflectionUtil
import rpc.TokenRpc
import scheduling.ContextScheduler
import scheduling.EventUploader
import synchronization.GuardedSection
import tasks.CompletionListener
import tasks.TaskContinuation
import tasks.TaskHandle
import top.eltelin.power.MainActivity
import wifi.JoinCallback

/**
 * kind is only compared inside the when blocks below, and unlisted values fall to each method's
 * else branch, so one kind value can reach different payload casts in different methods.
 */
class CallbackDispatcher(val kind: Int, val payload: Any?) : CompletionListener, InstanceFactory, GuardedSection, TaskContinuation, InstanceConstructor, MethodHandler, ReplyHandler {
    /**
     * Builds a kind-3 dispatcher so that onTaskComplete forwards a task's outcome to the channel
     * result; the plugin argument is not kept.
     */
    constructor(plugin: MessagingPlugin, result: ChannelResult) : this(3, result)

    
    /**
     * Runs a store job chosen by kind and returns its result: a report for 6, a deleted-row count
     * for 7, and null for 8 and for every other kind.
     */
    override fun execute(): Any? {
        when (kind) {
            6 -> {
                val store = payload as SqlEventStore
                val builder = MetricsBuilder()
                builder.timeWindow = null
                builder.sourceMetrics = ArrayList()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val map = HashMap<Any?, Any?>()
                val database = store.getDatabase()
                // The transaction is marked successful only if withCursor returns, so an exception
                // skips setTransactionSuccessful and endTransaction rolls the read back.
                database.beginTransaction()
                return try {
                    val report = SqlEventStore.withCursor(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
                        BoundFunction(store, map, builder, 4)
                    )
                    database.setTransactionSuccessful()
                    report
                } finally {
                    database.endTransaction()
                }
            }
            7 -> {
                val store = payload as SqlEventStore
                // Events older than the configured age are expired; for example, with time
                // 1,000,000 and cleanUpAgeMs 600,000 the cutoff is 400,000, and every event with
                // timestamp_ms below that is counted and deleted.
                val cutoff = store.clock.time() - store.config.cleanUpAgeMs
                val database = store.getDatabase()
                database.beginTransaction()
                return try {
                    val args = arrayOf(cutoff.toString())
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    // The per-transport counts are recorded as MESSAGE_TOO_OLD drops before the
                    // delete and in the same transaction, so a failure anywhere rolls back both
                    // the counters and the deletion.
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The delete reuses the same args array and cutoff as the count query, so it
                    // removes exactly the rows counted above; the returned count is the number of
                    // rows removed.
                    val count = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    count
                } finally {
                    database.endTransaction()
                }
            }
            8 -> {
                val store = (payload as EventUploader).eventStore
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    // Clearing the dropped-event counters and stamping the last metrics upload
                    // time share one transaction, so both happen or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.time())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // Every kind other than 6, 7 and 8 lands here: the store returns contexts from a
                // transaction and each one is handed to the work scheduler.
                val initializer = payload as ContextScheduler
                val contexts = initializer.eventStore.inTransaction(IndexedFunction(11))
                for (context in contexts) {
                    initializer.workScheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    
    /**
     * Creates an object reflectively: kind 14 calls a no-argument Constructor, any other kind
     * passes the Class to InstanceAllocator.
     */
    override fun createInstance(): Any? {
        when (kind) {
            14 -> {
                val ctor = payload as Constructor<*>
                
        try {
          return ctor.newInstance()
        } catch (e: java.lang.InstantiationException) {
          // Each reflective failure is rethrown unchecked; for InvocationTargetException the cause
          // passed on is the exception thrown by the constructor itself, not the wrapper.
          throw RuntimeException(
              "Failed to invoke constructor '" + ReflectionUtil.describeConstructor(ctor) + "' with no args", e)
        } catch (e: InvocationTargetException) {
          throw RuntimeException(
              "Failed to invoke constructor '" + ReflectionUtil.describeConstructor(ctor) + "' with no args",
              e.cause)
        } catch (e: java.lang.IllegalAccessException) {
          throw RuntimeException(
              "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
              e)
        }
            }
            else -> {
                val rawType = payload as Class<*>
                
        return try {
          InstanceAllocator.INSTANCE.allocate(rawType)
        } catch (e: java.lang.Exception) {
          throw RuntimeException(
              ("Unable to create instance of " +
                  rawType +
                  ". Registering an InstanceCreator"
                  + " or a TypeAdapter for this type, or adding a no-args"
                  + " constructor may fix this problem."),
              e)
        }
            }
        }
    }

    /**
     * Posts the request body as gzip-compressed JSON and maps the outcome to an HttpResponse,
     * returning status codes instead of throwing for connection and encoding failures while
     * writing; errors while reading the status or body still propagate as IOException.
     */
    @Throws(IOException::class)
    fun upload(httpRequest: HttpRequest?): HttpResponse {
        val backend = payload as CctBackend
        val url = httpRequest!!.url
        val requestTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        
        val conn = url.openConnection() as HttpURLConnection
        conn.setConnectTimeout(CONNECTION_TIME_OUT)
        conn.setReadTimeout(backend.readTimeout)
        conn.setDoOutput(true)
        // Redirects are not followed here; a 301, 302 or 307 is returned with its Location so the
        // caller decides whether to resend.
        conn.setInstanceFollowRedirects(false)
        conn.requestMethod = "POST"
        conn.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        conn.setRequestProperty("Content-Encoding", "gzip")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is only sent when the request carries a key.
        val apiKey = httpRequest.apiKey
        if (apiKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        
        try {
            // The nested use blocks close the gzip stream before the connection stream, which
            // writes the gzip trailer; the explicit flush pushes the JSON still buffered in the
            // BufferedWriter into the gzip stream before it closes.
            conn.outputStream.use { os ->
                GZIPOutputStream(os).use { gz ->
                    val config = backend.dataEncoder.config
                    val writer = JsonEncoderContext(
                        BufferedWriter(OutputStreamWriter(gz)),
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues
                    )
                    writer.encode(httpRequest.requestBody)
                    writer.finish()
                    writer.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(HTTP_INTERNAL_ERROR, null, 0)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(HTTP_INTERNAL_ERROR, null, 0)
        } catch (e: EncodingFailure) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(HTTP_BAD_REQUEST, null, 0)
        } catch (e: IOException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(HTTP_BAD_REQUEST, null, 0)
        }
        
        // Reading responseCode waits for the server's status line, so a read timeout from
        // backend.readTimeout surfaces here as IOException.
        val responseCode = conn.responseCode
        val statusTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"))
        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
            || responseCode == HTTP_TEMPORARY_REDIRECT
        ) {
            val location = conn.getHeaderField("Location")
            return HttpResponse(responseCode, URL(location), 0)
        } else if (responseCode != HttpURLConnection.HTTP_OK) {
            return HttpResponse(responseCode, null, 0)
        }
        
        val inputStream = conn.inputStream
        return inputStream.use {
            // The body is gunzipped only when the server labels it gzip, even though the request
            // accepted gzip; the parsed nextRequestWaitMillis becomes the response's wait value.
            val gzippedResponse = "gzip" == conn.getHeaderField("Content-Encoding")
            val followedInputStream = if (gzippedResponse) GZIPInputStream(inputStream) else inputStream
            followedInputStream.use {
                val response = UploadResponse.parse(BufferedReader(InputStreamReader(followedInputStream)))
                HttpResponse(responseCode, null, response.nextRequestWaitMillis)
            }
        }
    }
    companion object {
        /**
         * Status codes returned for local failures: 400 when the body could not be written, 500
         * when the connection could not be opened.
         */
        const val HTTP_BAD_REQUEST: Int = HttpURLConnection.HTTP_BAD_REQUEST

        const val HTTP_INTERNAL_ERROR: Int = HttpURLConnection.HTTP_INTERNAL_ERROR

        const val HTTP_TEMPORARY_REDIRECT: Int = 307

        /**
         * Connect timeout in milliseconds, so 30 seconds; the read timeout comes from the backend
         * instead.
         */
        const val CONNECTION_TIME_OUT: Int = 30_000
    }

    
    /**
     * Returns the stored payload and ignores the container, so the supplied instance is fixed at
     * construction.
     */
    override fun getPayload(container: DependencyContainer?): Any? {
        return payload
    }

    
    /**
     * Forwards a key-event reply: the payload is another dispatcher whose own payload is the
     * ResponseHandler. handled stays false when the reply is null or the handled lookup throws
     * JSONException, so the event is reported as unhandled rather than failing.
     */
    override fun handleReply(obj: Any?) {
        val dispatcher = payload as CallbackDispatcher
        
      var handled = false
      if (obj != null) {
        try {
          val reply = obj as JSONObject
          handled = reply.getBoolean("handled")
        } catch (e: JSONException) {
          Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
        }
      }
            (dispatcher.payload as ResponseHandler).onResponse(handled)
    }

    
    /**
     * Answers channel calls using the activity payload; most branches reply through result
     * directly, while a scanWifi that must ask for permissions and a joinStrip on Android 10+
     * leave the reply to the stored pending callbacks.
     */
    override fun onMethodCall(call: MethodInvocation, result: ChannelResult) {
        val activity = payload as MainActivity
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        when (call.method) {
            "scanWifi" -> {
                // Missing location (and, on Android 13+, nearby Wi-Fi) permissions are requested first
                val required = mutableListOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Inserted at index 0 on Android 13 and later, so on those versions the list
                    // is nearby Wi-Fi devices, coarse location, then fine location.
                    required.add(0, Manifest.permission.NEARBY_WIFI_DEVICES)
                }
                val missing = required.filter {
                    activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                }
                if (missing.isNotEmpty()) {
                    // Only one permission request may be outstanding: a second scan while one
                    // waits gets a busy status instead of overwriting the stored result.
                    if (activity.pendingPermissionCallback != null) {
                        result.success(mapOf<String, Any?>("status" to "busy")); return
                    }
                    activity.pendingPermissionCallback = result
                    activity.requestPermissions(missing.toTypedArray(), activity.permissionRequestCode)
                    return
                }
                result.success(activity.scanWifiNetworks()); return
            }
            "openWifiSettings" -> {
                // Wi-Fi panel on Android 10+, otherwise the full Wi-Fi settings screen
                val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Settings.Panel.ACTION_WIFI
                else Settings.ACTION_WIFI_SETTINGS
                // If the panel intent cannot be started, the full Wi-Fi settings screen is started
                // instead; true is returned either way.
                try {
                    activity.startActivity(Intent(action))
                } catch (e: Exception) {
                    activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }
                result.success(true); return
            }
            "joinStrip" -> {
                val ssid = call.argument<String>("ssid")!!
                val passphrase = call.argument<String>("passphrase")!!
                // timeoutMs defaults to 45000 ms when absent; ssid and passphrase are required,
                // and a missing one throws.
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 45000
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { result.success("unsupported"); return }
                // Drop any previous process binding and pending network request first.
                cm.bindProcessToNetwork(null)
                activity.pendingNetworkCallback?.let { try { cm.unregisterNetworkCallback(it) } catch (e: Exception) {} }
                activity.pendingNetworkCallback = null
                // Ensures the call is answered only once.
                val answered = AtomicBoolean(false)
                // The specifier asks for that SSID with a WPA2 passphrase, and removing
                // NET_CAPABILITY_INTERNET lets the request match an access point that offers no
                // internet route.
                val netSpecifier = WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(passphrase)
                    .build()
                val req = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(netSpecifier)
                    .build()
                // The callback is stored on the activity so a later joinStrip or unbind can
                // unregister it; it shares answered with replyOnce in the catch below, so a failed
                // request and a later callback cannot both reply.
                val cb = JoinCallback(cm, answered, activity, result)
                activity.pendingNetworkCallback = cb
                try {
                    // The request is reported unavailable if it isn't met within timeoutMs.
                    cm.requestNetwork(req, cb, timeoutMs)
                } catch (e: Exception) {
                    activity.pendingNetworkCallback = null
                    MainActivity.replyOnce(answered, activity, result, "unavailable")
                }
            }
            "bindToWifi" -> {
                // Candidates are all Wi-Fi networks that are not also VPNs; with none, the reply
                // is noWifi.
                val wifiList = cm.allNetworks.filter { net ->
                    val caps = cm.getNetworkCapabilities(net)
                    caps != null &&
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                }
                if (wifiList.isEmpty()) { result.success("noWifi"); return }
                
        // Only Wi-Fi networks without validated internet access qualify.
        val localOnly = wifiList.filter { net ->
          val caps = cm.getNetworkCapabilities(net)
          // A network whose capabilities cannot be read counts as local-only here.
          caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        if (localOnly.isEmpty()) {
          result.success("wifiHasInternet")
        } else {
                  // Prefer a network with an IPv4 address in 192.168.1.x
                  val hotspot = localOnly.firstOrNull { net ->
                    cm.getLinkProperties(net)?.linkAddresses?.any { la ->
                      val addr = la.address
                      addr is Inet4Address && addr.address[0] == 192.toByte() && addr.address[1] == 168.toByte() && addr.address[2] == 1.toByte()
                    } == true
                  } ?: localOnly.first()
                  // bindProcessToNetwork routes this process's new sockets over the chosen
                  // network; a false return is reported as bindFailed.
                  val ok = cm.bindProcessToNetwork(hotspot)
                  result.success(if (ok) "ok" else "bindFailed")
                }
            }
            "unbind" -> {
                // Passing null clears any existing process binding before the join callback is
                // torn down.
                cm.bindProcessToNetwork(null)
                // Tear down any live join req+callback
                activity.pendingNetworkCallback?.let {
                    try { cm.unregisterNetworkCallback(it) } catch (e: Exception) {}
                }
                activity.pendingNetworkCallback = null
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    
    /**
     * When the failed task's message contains FID_ALREADY_USED:, deletes the local installation
     * data file and returns a fresh token request. A successful task, any other failure, or a
     * failure with no message returns the original task unchanged.
     */
    override fun retryOnFidConflict(task: TaskHandle?): Any? {
        val rpc = payload as TokenRpc
        
        if (!task!!.succeeded()) {
            val taskException = task.failure()
            if (taskException != null && !TextUtils.isEmpty(taskException.message)) {
                if (taskException.message!!.contains("FID_ALREADY_USED:")) {
                    // Clear the cached installation data and retry.
                    Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!")
                    rpc.installations.localStore.dataFile().delete()
                    return rpc.requestToken()
                }
            }
        }
        return task
    }

    
    /**
     * Completes a pending operation chosen by kind once a task finishes.
     */
    override fun onTaskComplete(task: TaskHandle?) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = payload as (Result<Any?>) -> Unit
                if (task!!.succeeded()) {
                    callback(Result.success(task.value()))
                } else {
                    val e = task.failure()
                    callback(Result.failure(e ?: Exception("Unknown error")))
                }
            }
            3 -> {
                val result = payload as ChannelResult
                if (task!!.succeeded()) {
                    result.success(task.value())
                } else {
                    val e = task.failure()
                    // Failures reach the channel as an error whose details hold code unknown and
                    // the exception's message, or a fixed text when there is no exception; the
                    // error message argument is then null.
                    val errorMessage = e?.message
                    val details = HashMap<String, Any?>()
                    details["code"] = "unknown"
                    if (e != null) {
                        details["message"] = e.message
                    } else {
                        details["message"] = "An unknown error has occurred."
                    }
                    result.error("firebase_messaging", errorMessage, details)
                }
            }
            11-> WakefulIntentHolder.completeIntent(payload as Intent)
            // Kind 11 releases the wakeful intent and kind 12 completes the bind request with
            // null; every other kind cancels the scheduled future without interrupting it if it is
            // already running.
            12 -> (payload as ServiceBindRequest).completion.setResult(null)
            else -> (payload as ScheduledFuture<*>).cancel(false)
        }
    }
}
