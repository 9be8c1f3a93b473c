/*
 * Keeps a time-limited monitoring session running as a foreground service. While the session
 * lasts, it posts a heartbeat with the camera's reachability about every 8 s. Each TAKE_PICTURE
 * intent becomes a queued command, and one worker coroutine runs the commands in order: trigger
 * the camera over HTTP, poll for the file, download it, shrink it and upload it. Auto-walk intents
 * start a sensor loop that moves a stored position by counted steps along the compass heading and
 * posts each new point. Session state (enabled flag, end time, stop-after-current request, busy
 * flag) lives in SharedPreferences, so the activity, the watchdog and a restarted service all read
 * the same values. A stop request waits for queued or running captures, then sends a final offline
 * heartbeat and stops the service.
 */
package com.galretix.galretix360

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Nearly every blocking OkHttp call here runs on scope, which uses Dispatchers.IO, or inside
 * withContext(Dispatchers.IO), so none of them runs on the main thread.
 */
class ForegroundService : Service() {

    companion object {
        // ===================== CONST =====================
        const val CHANNEL_ID = "photo_channel"
        /**
         * Every ensureForeground call reuses this id, so each call replaces the single ongoing
         * notification instead of adding another.
         */
        const val NOTIF_ID = 1

        // jobs
        const val JOB_BIM  = "bim"
        /**
         * handleCapture compares only against JOB_BIM, so any other value, including a missing
         * extra that defaults to JOB_2D, goes to the 2D upload endpoint.
         */
        const val JOB_2D   = "2d"

        // actions
        const val ACTION_START = "com.galretix.galretix360.action.START"
        /**
         * The notification's stop button sends this action. onStartCommand handles it before any
         * session check, so it works even after the session has already expired.
         */
        const val ACTION_STOP  = "com.galretix.galretix360.action.STOP"
        const val ACTION_TAKE_PICTURE = "com.galretix.galretix360.action.TAKE_PICTURE"
        const val ACTION_REGISTER_TOKEN = "com.galretix.galretix360.action.REGISTER_TOKEN"

        // AUTO walk actions
        const val ACTION_AUTO_WALK_START = "com.galretix.galretix360.action.AUTO_WALK_START"
        const val ACTION_AUTO_WALK_STOP  = "com.galretix.galretix360.action.AUTO_WALK_STOP"

        // base url
        internal const val BASE_URL = "https://www.cloud-capture.example"

        // upload endpoints
        private const val UPLOAD_BIM_URL = "$BASE_URL/api/bim360/upload"
        /**
         * Both upload URLs pass through platformUrl before use, so a stored base address replaces
         * the BASE_URL part and the path stays the same.
         */
        private const val UPLOAD_2D_URL = "$BASE_URL/photo360/upload"

        // heartbeat
        private const val HEARTBEAT_URL = "$BASE_URL/api/camera/heartbeat"
        /**
         * The heartbeat loop subtracts the time each tick took from this value, so ticks start
         * about this far apart, not this far after the previous tick ended.
         */
        private const val HEARTBEAT_INTERVAL_MS = 8_000L // kas 8 s
        private const val CAMERA_SOCKET_TIMEOUT_MS = 1_200
        /**
         * cameraOkForHeartbeat still reports a failed ping as ok only while the last success is at
         * most 120 s old and there have been fewer than 8 consecutive failures in a row.
         */
        private const val CAMERA_OK_GRACE_MS = 120_000L  // vienas fail nepaverčia online į offline
        private const val CAMERA_FAILURES_BEFORE_OFFLINE = 8
        /**
         * This is the upper bound for the longest image side after compressForUpload. It is
         * reached first by power-of-two sampling and then by an exact rescale.
         */
        private const val MAX_DIM = 12_000
        /**
         * This is the byte target for the JPEG quality loop. The loop also stops at quality 82, so
         * the output can still be larger than this.
         */
        private const val MAX_UPLOAD_BYTES = 20_000_000L

        // BIM Auto walk endpoint
        private const val BIM_AUTOWALK_POINT_URL_TEMPLATE = "$BASE_URL/api/bim/inspections/%s/points-device"

        // prefs keys
        const val PREF_CAPTURE_BUSY = "photo_capture_busy"
        /**
         * These keys are shared with the activity and the watchdog. The service writes them on
         * every start, stop and expiry, so other components read the same session state.
         */
        const val PREF_MONITORING_ENABLED = "background_monitoring_enabled"
        const val PREF_MONITORING_UNTIL_AT = "background_monitoring_until_at"
        const val PREF_STOP_AFTER_CURRENT_REQUESTED = "background_monitoring_stop_after_current"
        /**
         * Four hours is 14,400,000 ms. Each manual start sets the end time to the current time
         * plus this amount, so repeated starts extend the session rather than add to it.
         */
        const val MONITORING_SESSION_MS = 4L * 60L * 60L * 1000L
        /**
         * When this extra is true, onStartCommand treats the intent as a manual start and renews
         * the session, just as TAKE_PICTURE does.
         */
        const val EXTRA_EXTEND_MONITORING_SESSION = "extend_monitoring_session"

        // ===================== EXTRAS =====================
        const val EXTRA_JOB_TYPE    = "job_type"
        const val EXTRA_CAMERA_IP   = "camera_ip"
        const val EXTRA_POINT_ID    = "point_id"
        const val EXTRA_UPLOAD_TOKEN= "upload_token"
        const val EXTRA_FCM_TOKEN   = "fcm_token"

        // auto walk extras (iš BIM web)
        const val EXTRA_INSPECTION_ID   = "inspection_id"
        const val EXTRA_INTERVAL_MS     = "interval_ms"
        const val EXTRA_STEP_LENGTH_M   = "step_length_m"
        const val EXTRA_YAW_OFFSET_DEG  = "yaw_offset_deg"
        const val EXTRA_START_X         = "start_x"
        const val EXTRA_START_Y         = "start_y"
        const val EXTRA_START_Z         = "start_z"

        // settings: the platform's base address (BASE_URL when unset)
        const val PREF_PLATFORM_BASE_URL = "platform_base_url"

        /**
         * Points a platform URL at the base address stored under PREF_PLATFORM_BASE_URL, when one
         * is stored; otherwise the URL stays on BASE_URL.
         */
        internal fun platformUrl(prefs: SharedPreferences, url: String): String =
            url.replaceFirst(BASE_URL, prefs.getString(PREF_PLATFORM_BASE_URL, null) ?: BASE_URL)

        /**
         * True only while the flag is set and the end time is still in the future. The activity and
         * the watchdog read the session through this too.
         */
        internal fun isMonitoringEnabled(prefs: SharedPreferences): Boolean {
            val enabled = prefs.getBoolean(PREF_MONITORING_ENABLED, false)
            val until = prefs.getLong(PREF_MONITORING_UNTIL_AT, 0L)
            // An end time of 0 or in the past counts as off even while the flag is still set. This
            // lets a session lapse without anyone clearing the flag; isMonitoringExpired detects
            // exactly that state.
            return enabled && until > System.currentTimeMillis()
        }

        /**
         * Keeps a rolling log of at most 15 entries in a string set, which the UI can read.
         * Because it is a set, an entry whose text already exists merges with it and adds nothing.
         */
        internal fun addRequestStatus(prefs: SharedPreferences, text: String) {
            val arr = prefs.getStringSet("requestStatuses", emptySet())?.toMutableList() ?: mutableListOf()
            arr.add(text)
            if (arr.size > 15) arr.removeAt(0)
            prefs.edit().putStringSet("requestStatuses", arr.toSet()).apply()
            Log.d("REQ_LOG", text)
        }

        /**
         * Blocking network call, so callers must already be off the main thread. It is used both
         * by the heartbeat loop and by the final offline heartbeat when monitoring stops.
         */
        internal fun sendHeartbeat(prefs: SharedPreferences, heartbeatClient: OkHttpClient, cameraOk: Boolean, cameraIp: String?) {

            // FCM token saugom prefs (kad heartbeat turėtų "token")
            val token = prefs.getString("last_fcm_token", null)
            // Without a stored token there is nothing to identify the device, so the heartbeat is
            // skipped silently, with no log entry.
            if (token.isNullOrBlank()) return

            val payload = JSONObject().apply {
                put("token", token)
                put("camera_ok", cameraOk)
                // A missing camera IP is sent as JSON null rather than being left out, so the
                // payload always has the same three keys.
                put("camera_ip", cameraIp ?: JSONObject.NULL)
            }.toString()

            val mediaType = "application/json".toMediaType()

            val req = Request.Builder()
                .url(platformUrl(prefs, HEARTBEAT_URL))
                .post(payload.toRequestBody(mediaType))
                .addHeader("Accept", "application/json")
                .build()

            // Both HTTP errors and exceptions end up only in the request log. This method never
            // throws, so a failed tick cannot stop the heartbeat loop.
            try {
                heartbeatClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        addRequestStatus(prefs, "Heartbeat FAIL code=${resp.code}")
                    }
                }
            } catch (e: Exception) {
                addRequestStatus(prefs, "Heartbeat EX: ${e.message}")
            }
        }

        /**
         * Builds an HTTP Digest Authorization value from a 401 challenge. thetaPost and
         * thetaDownloadFile call it on their retry after the camera asks for authentication.
         */
        internal fun generateDigestHeader(prefs: SharedPreferences, wwwAuthenticate: String, method: String, uri: String): String {
            val userCode = prefs.getString("username", "") ?: ""
            val passCode = prefs.getString("password", "") ?: ""
            // This exception is not caught here or in thetaPost. It reaches the capture worker's
            // runCatching, which logs it and shows it in the error notification.
            if (userCode.isBlank() || passCode.isBlank()) throw IllegalStateException("Prisijungimo duomenys neįvesti (Settings).")

            // Example: a stored username "AB12" and password "x" give the user "AB12x" behind the
            // fixed prefix, and the password "12x", which is the username's digits followed by the
            // stored password.
            val onlyDigits = userCode.filter { it.isDigit() }
            val username = "THETA$userCode$passCode"
            val password = "$onlyDigits$passCode"

            val realm = extractDigestValue(wwwAuthenticate, "realm")
            val nonce = extractDigestValue(wwwAuthenticate, "nonce")
            val opaque = extractDigestValue(wwwAuthenticate, "opaque")
            // Only the first offered qop is used; for example, "auth,auth-int" becomes "auth". A
            // missing qop yields an empty string, which selects the response form without nc and
            // cnonce below.
            val qop = extractDigestValue(wwwAuthenticate, "qop").split(",").firstOrNull()?.trim() ?: ""

            val ha1 = md5("$username:$realm:$password")
            val ha2 = md5("$method:$uri")

            // Each header is built fresh after a new challenge. It uses the first nonce count and
            // a random 16-byte cnonce, written as 32 hex characters.
            val nc = "00000001"
            val cnonce = Random.nextBytes(16).joinToString("") { "%02x".format(it) }

            // This follows the HTTP Digest rule. With qop, the hash covers nonce, nc, cnonce and
            // qop as well. Without it, the hash covers only HA1, the nonce and HA2.
            val response = if (qop.isNotBlank()) {
                md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")
            } else {
                md5("$ha1:$nonce:$ha2")
            }

            return if (qop.isNotBlank()) {
                """Digest username="$username", realm="$realm", nonce="$nonce", uri="$uri", response="$response", opaque="$opaque", qop=$qop, nc=$nc, cnonce="$cnonce""""
            } else {
                """Digest username="$username", realm="$realm", nonce="$nonce", uri="$uri", response="$response", opaque="$opaque""""
            }
        }

        /**
         * Matches only quoted parameters, such as key="value". A parameter that is absent or
         * written without quotes reads as an empty string, so the header then carries empty
         * fields.
         */
        private fun extractDigestValue(header: String, key: String): String {
            val regex = Regex("""$key="([^"]+)"""")
            val match = regex.find(header)
            return match?.groupValues?.get(1) ?: ""
        }

        /**
         * Returns lowercase hex with two characters per byte, so the result is always 32
         * characters long, as the Digest calculation expects.
         */
        private fun md5(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            return md.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }
    }

    // ===== WakeLock / Wi-Fi lock =====
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * acquireBackgroundLocks creates both locks on first use. releaseBackgroundLocks, called from
     * onDestroy, sets them back to null, so a later acquire builds fresh locks.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    // ===================== PREFS =====================
    private val prefs by lazy { getSharedPreferences("CameraPrefs", MODE_PRIVATE) }

    // Lokalizuotas tekstas pagal pasirinktą programos kalbą.
    private fun tr(key: TextKey, vararg args: Any): String =
        AppTexts.text(AppLanguageStore.get(this), key, *args)

    // ===================== HTTP =====================
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    // Heartbeat klientas su trumpais timeout'ais.
    private val heartbeatClient: OkHttpClient = client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    // ===================== COROUTINES =====================
    private val serviceJob = SupervisorJob()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings. onDestroy
     * cancels serviceJob, which ends every coroutine launched on this scope.
     */
    private val scope = CoroutineScope(serviceJob + Dispatchers.IO)

    // ===================== HEARTBEAT =====================
    private var heartbeatJob: Job? = null

    // Kameros pasiekiamumo būsena: vienas nesėkmingas ping neturi iš karto paversti kameros offline.
    private var consecutiveCameraFailures = 0
    /**
     * 0 means no success is known. cameraOkForHeartbeat treats 0 as outside the grace window, so a
     * camera that has never been reached is reported offline at once.
     */
    private var lastCameraOkAt = 0L

    // ===================== CAPTURE QUEUE =====================
    data class CaptureCmd(
        val jobType: String,
        val cameraIp: String,
        val pointId: String,
        val uploadToken: String
    )

    /**
     * A capacity of Int.MAX_VALUE makes the channel unlimited, so send never suspends. Commands
     * wait here until the single worker loop started in onCreate takes them in order.
     */
    private val queue = Channel<CaptureCmd>(capacity = Int.MAX_VALUE)
    /**
     * The capture loop ends with break after a stop, so from then on nothing consumes the queue
     * until a new service instance runs onCreate again.
     */
    private var workerJob: Job? = null

    /**
     * Read in onTaskRemoved and onDestroy to decide whether to schedule a restart. Every stop path
     * sets it to false, and enableMonitoringSession sets it back to true.
     */
    @Volatile private var shouldRestartIfKilled: Boolean = true
    /**
     * The in-memory copy of PREF_STOP_AFTER_CURRENT_REQUESTED. isStopAfterCurrentRequested checks
     * both, so a request persisted before a restart still counts.
     */
    @Volatile private var stopAfterCurrentRequested: Boolean = false
    /**
     * True only while the worker is inside one capture, from taking a command until after it logs
     * success or failure.
     */
    @Volatile private var activeCapture: Boolean = false
    /**
     * Incremented before queue.send and decremented when the worker takes the command, or when
     * send fails. This covers the gap in which a command is queued but not yet running.
     */
    private val pendingCaptures = AtomicInteger(0)

    // ===================== SENSORS =====================
    private var sensorManager: SensorManager? = null
    private var sensorThread: HandlerThread? = null
    private var sensorHandler: Handler? = null

    @Volatile private var azimuthDeg: Float = 0f // 0..360 (kompaso "north" azimutas)
    @Volatile private var stepDetectorCount: Long = 0L
    @Volatile private var currentStepCounter: Float? = null // TYPE_STEP_COUNTER total
    /**
     * null until the first step counter reading after startSensors or a recenter. stepsNow then
     * stores that reading as the zero point.
     */
    private var baselineStepCounter: Float? = null
    private var baselineStepDetector: Long = 0L

    /**
     * Callbacks run on sensorHandler's HandlerThread, not the main thread. The fields they write
     * are read by the auto-walk coroutine.
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_STEP_DETECTOR -> {
                    // The detector sensor fires once per detected step. This count is used only
                    // when no step counter value is available.
                    stepDetectorCount += 1
                }
                Sensor.TYPE_STEP_COUNTER -> {
                    // TYPE_STEP_COUNTER reports a running total since boot, not since this walk
                    // began. Only differences from the baseline are meaningful.
                    currentStepCounter = event.values[0]
                }
                Sensor.TYPE_ROTATION_VECTOR -> {
                    val rotMat = FloatArray(9)
                    SensorManager.getRotationMatrixFromVector(rotMat, event.values)
                    val orientation = FloatArray(3)
                    SensorManager.getOrientation(rotMat, orientation)
                    // orientation[0] = azimuth radians
                    val azRad = orientation[0]
                    var deg = Math.toDegrees(azRad.toDouble())
                    // getOrientation gives an azimuth in -π..π. Example: -90° becomes (-90 + 360)
                    // % 360 = 270°, while 45° stays 45°.
                    deg = (deg + 360.0) % 360.0
                    azimuthDeg = deg.toFloat()
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    // ===================== AUTO WALK =====================
    private var autoWalkJob: Job? = null

    // iš BIM web kviečiam
    private var autoInspectionId: String? = null
    /**
     * These defaults match the fallbacks that AUTO_WALK_START uses for missing extras, so a start
     * without extras behaves like a first start.
     */
    private var autoIntervalMs: Long = 5000L
    private var autoStepLenM: Double = 0.75
    private var autoYawOffsetDeg: Double = 0.0

    // bendra telefono pozicija
    private var autoX = 0.0
    /**
     * The position is in the inspection's coordinate space. It is set from the start extras or a
     * saved anchor, moved in X and Z by each step batch, and kept constant in Y.
     */
    private var autoY = 0.0
    private var autoZ = 0.0
    /**
     * The step total at the last posted point. The loop posts only when stepsNow grows past it.
     */
    private var lastSentSteps = 0L
    /**
     * The timestamp of the last anchor applied by maybeApplyRecenter. 0 means none has been
     * applied yet, so the first anchor saved for this inspection is applied on the first tick.
     */
    private var lastAppliedAnchorTs: Long = 0L

    // ===================== CAPTURE PIPELINE =====================
    override fun onCreate() {
        super.onCreate()
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        createNotificationChannel()
        // Restores a stop request that was persisted before the process died, so the restarted
        // worker and notification still treat the service as stopping.
        stopAfterCurrentRequested = prefs.getBoolean(PREF_STOP_AFTER_CURRENT_REQUESTED, false)
        markCaptureBusy(false) // po perkrovimo neleidžiam likti „amžinam“ capture busy
        // The service has to be in the foreground early, before any long work, because it may have
        // been started as a foreground service.
        ensureForeground(tr(TextKey.NOTIFICATION_IDLE))
        acquireBackgroundLocks("service onCreate")
        if (isMonitoringEnabled()) {
            GalretixWatchdogReceiver.schedule(applicationContext, "service onCreate")
        }

        // This is the only consumer of the queue, so captures never overlap and run in the order
        // they were enqueued.
        workerJob = scope.launch {
            for (cmd in queue) {
                // The decrement happens as soon as the command is taken, and activeCapture is set
                // next, so hasCaptureWorkInProgress stays true across the handover.
                pendingCaptures.updateAndGet { (it - 1).coerceAtLeast(0) }
                activeCapture = true
                markCaptureBusy(true)
                runCatching {
                    ensureForeground(tr(TextKey.NOTIFICATION_CAPTURING, cmd.jobType))
                    addRequestStatus("START job=${cmd.jobType} point=${cmd.pointId}")
                    handleCapture(cmd)
                    // The idle text is skipped while a stop is pending, so the "stopping after
                    // upload" notification set by requestGracefulStop is not overwritten.
                    if (!isStopAfterCurrentRequested()) ensureForeground(notificationStatusText(tr(TextKey.NOTIFICATION_IDLE)))
                }.onFailure {
                    addRequestStatus("ERROR capture: ${it.message}")
                    Log.e("ForegroundService", "Capture error", it)
                    if (!isStopAfterCurrentRequested()) {
                        ensureForeground(tr(TextKey.NOTIFICATION_ERROR, it.message ?: tr(TextKey.UNKNOWN_ERROR)))
                    }
                }
                activeCapture = false
                markCaptureBusy(false)
                // After each capture the worker checks whether the service should end. If a stop
                // is pending or the session has lapsed, it finishes the stop and leaves the loop;
                // any commands still queued are dropped with the service.
                if (isStopAfterCurrentRequested() || !isMonitoringEnabled()) {
                    finishStopAfterCurrent("po fotografavimo / įkėlimo")
                    break
                }
            }
        }
    }

    /**
     * Routes each intent by action. STOP, a rejected TAKE_PICTURE and the session check come
     * first, and only then does the service go foreground and dispatch on the action.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            requestGracefulStop("user stop")
            return START_NOT_STICKY
        }

        // This check must come before the manual-start branch, because enableMonitoringSession
        // would clear the stop request and silently cancel a stop the user asked for.
        if (intent?.action == ACTION_TAKE_PICTURE && isStopAfterCurrentRequested()) {
            addRequestStatus("TAKE_PICTURE atmesta: vartotojas stabdo sekimą")
            return START_NOT_STICKY
        }

        // Only TAKE_PICTURE or the extend extra renews the four-hour session. Other actions,
        // including a null intent after a sticky restart, run only if a session is already active.
        val manualStart = intent?.getBooleanExtra(EXTRA_EXTEND_MONITORING_SESSION, false) == true ||
            intent?.action == ACTION_TAKE_PICTURE

        if (manualStart) {
            enableMonitoringSession(intent?.action ?: "start")
        }

        // REGISTER_TOKEN is let through with monitoring off so the token can still reach the
        // server. Its own coroutine calls stopSelf once registration finishes if monitoring is
        // still off.
        if (!isMonitoringEnabled() && intent?.action != ACTION_REGISTER_TOKEN) {
            shouldRestartIfKilled = false
            stopSelf()
            return START_NOT_STICKY
        }

        // Refreshes the notification, the locks and the watchdog alarm on every accepted command,
        // so a restarted service gets all three back.
        ensureForeground(notificationStatusText(tr(TextKey.NOTIFICATION_IDLE)))
        acquireBackgroundLocks("onStartCommand")
        GalretixWatchdogReceiver.schedule(applicationContext, "onStartCommand")

        when (intent?.action) {
            ACTION_REGISTER_TOKEN -> {
                // The token is saved before the network call, so heartbeats and auto-walk points
                // can use it even if registration fails.
                val token = intent.getStringExtra(EXTRA_FCM_TOKEN)
                if (!token.isNullOrBlank()) {
                    prefs.edit().putString("last_fcm_token", token).apply()
                    scope.launch {
                        registerTokenToServer(token)
                        if (!isMonitoringEnabled()) stopSelf()
                    }
                    if (isMonitoringEnabled()) startHeartbeatLoop()
                }
                // START_STICKY is returned whether or not the token was usable. A blank token just
                // means nothing is saved or registered.
                return START_STICKY
            }

            ACTION_AUTO_WALK_START -> {
                // An empty or missing inspection ID rejects the start, and any walk already
                // running keeps its previous settings.
                val inspId = intent.getStringExtra(EXTRA_INSPECTION_ID).orEmpty()
                if (inspId.isBlank()) {
                    addRequestStatus("AUTO_WALK_START: missing inspection_id")
                    return START_STICKY
                }

                autoInspectionId = inspId
                autoIntervalMs = intent.getLongExtra(EXTRA_INTERVAL_MS, 5000L)
                autoStepLenM = intent.getDoubleExtra(EXTRA_STEP_LENGTH_M, 0.75)
                autoYawOffsetDeg = intent.getDoubleExtra(EXTRA_YAW_OFFSET_DEG, 0.0)

                // NaN marks a coordinate that was not sent. All three coordinates have to be
                // present, or the start point falls back to the saved anchor.
                val sx = intent.getDoubleExtra(EXTRA_START_X, Double.NaN)
                val sy = intent.getDoubleExtra(EXTRA_START_Y, Double.NaN)
                val sz = intent.getDoubleExtra(EXTRA_START_Z, Double.NaN)

                // The anchor timestamp written here is newer than lastAppliedAnchorTs, so
                // maybeApplyRecenter on the first tick also re-bases the step count from this
                // point.
                if (!sx.isNaN() && !sy.isNaN() && !sz.isNaN()) {
                    autoX = sx
                    autoY = sy
                    autoZ = sz

                    // IŠSAUGOM ANCHOR, kad service restart / WebView disappear nepaleistų nuo 0,0,0
                    prefs.edit()
                        .putString("bim_anchor_x", sx.toString())
                        .putString("bim_anchor_y", sy.toString())
                        .putString("bim_anchor_z", sz.toString())
                        .putString("bim_anchor_inspection_id", inspId)
                        .putLong("bim_anchor_ts", System.currentTimeMillis())
                        .apply()
                } else {
                    // jei START neatėjo su koordinatėm (pvz service restart), bandom paimti saugotą anchor
                    val ax = prefs.getString("bim_anchor_x", null)?.toDoubleOrNull()
                    val ay = prefs.getString("bim_anchor_y", null)?.toDoubleOrNull()
                    val az = prefs.getString("bim_anchor_z", null)?.toDoubleOrNull()
                    val aInsp = prefs.getString("bim_anchor_inspection_id", null)
                    // A saved anchor is reused only for the same inspection ID. Otherwise the
                    // position keeps whatever values the fields already hold.
                    if (ax != null && ay != null && az != null && aInsp == inspId) {
                        autoX = ax; autoY = ay; autoZ = az
                    }
                }

                // If a walk is already running, startAutoWalk returns at once, but the running
                // loop reads the new interval, step length and offset on its next tick.
                startAutoWalk()
                return START_STICKY
            }

            ACTION_AUTO_WALK_STOP -> {
                stopAutoWalk()
                return START_STICKY
            }

            ACTION_TAKE_PICTURE -> {
                val jobType = intent.getStringExtra(EXTRA_JOB_TYPE) ?: JOB_2D
                val cameraIp = intent.getStringExtra(EXTRA_CAMERA_IP)
                val pointId = intent.getStringExtra(EXTRA_POINT_ID)
                val token = intent.getStringExtra(EXTRA_UPLOAD_TOKEN)

                // All three values are required to trigger and upload a photo. The log shows at
                // most six token characters.
                if (cameraIp.isNullOrBlank() || pointId.isNullOrBlank() || token.isNullOrBlank()) {
                    addRequestStatus("TAKE_PICTURE: trūksta duomenų (ip=$cameraIp point=$pointId token=${token?.take(6)})")
                    return START_STICKY
                }

                acquireBackgroundLocks("take picture")
                startHeartbeatLoop()

                // The counter is raised before the coroutine is launched, so a stop arriving in
                // between still sees pending work and waits for it.
                pendingCaptures.incrementAndGet()
                scope.launch {
                    runCatching {
                        // If send throws, the counter is rolled back so a stop request is not left
                        // waiting for a command that will never run.
                        queue.send(CaptureCmd(jobType, cameraIp, pointId, token))
                    }.onFailure {
                        pendingCaptures.updateAndGet { (it - 1).coerceAtLeast(0) }
                        addRequestStatus("TAKE_PICTURE queue FAIL: ${it.message}")
                    }
                }
                return START_STICKY
            }

            ACTION_START -> {
                startHeartbeatLoop()
                return START_STICKY
            }

            else -> {
                // Also reached for a null intent after a sticky restart, which resumes the
                // heartbeat only while the stored session is still valid.
                if (isMonitoringEnabled()) startHeartbeatLoop()
            }
        }

        return START_STICKY
    }

    // ===================== HEARTBEAT LOOP =====================
    private fun startHeartbeatLoop() {
        // This guard keeps every caller — TAKE_PICTURE, ACTION_START, REGISTER_TOKEN and auto walk
        // — from starting a loop outside a session.
        if (!isMonitoringEnabled()) {
            addRequestStatus("Heartbeat nepradėtas: sekimas išjungtas")
            return
        }
        acquireBackgroundLocks("heartbeat")
        GalretixWatchdogReceiver.schedule(applicationContext, "heartbeat")

        // Locks and the watchdog are refreshed even when the loop is already running, but a second
        // loop is never started.
        if (heartbeatJob?.isActive == true) return

        // Paskutinį sėkmingą kameros ryšio laiką paimam iš prefs, kad po perkrovimo veiktų grace langas.
        lastCameraOkAt = prefs.getLong("camera_last_ok_at", 0L)

        // Each tick checks expiry, refreshes the notification with the minutes left, checks the
        // camera, posts the heartbeat and records service_alive_at.
        heartbeatJob = scope.launch {
            addRequestStatus("Heartbeat loop started")
            while (isActive) {
                // Sesijos laikas baigėsi – stabdom saugiai.
                if (isMonitoringExpired()) {
                    // Expiry is checked before the tick's work, so the last heartbeat while
                    // monitoring is on is never sent after the end time.
                    addRequestStatus("Sekimo sesija baigėsi automatiškai")
                    // requestGracefulStop cancels this same job. The break makes the loop exit
                    // even before the cancellation is observed.
                    requestGracefulStop("auto timeout")
                    break
                }

                val tickStartedAt = System.currentTimeMillis()
                runCatching {
                    // Rewriting the notification on each tick keeps its "auto stop in N minutes"
                    // text current.
                    ensureForeground(notificationStatusText(tr(TextKey.NOTIFICATION_CAMERA_MONITORED)))
                    val camIp = prefs.getString("camera_ip", null)
                    val camOk = cameraOkForHeartbeat(camIp)
                    sendHeartbeat(prefs, heartbeatClient, camOk, camIp)
                    // service_alive_at is written only after the heartbeat attempt returns, so a
                    // tick that throws earlier leaves the previous time in place.
                    prefs.edit().putLong("service_alive_at", System.currentTimeMillis()).apply()
                }.onFailure {
                    addRequestStatus("Heartbeat loop EX: ${it.message}")
                    Log.e("ForegroundService", "Heartbeat loop error", it)
                }
                // Kompensuojam tinklo/thread ilgio svyravimą; heartbeat turi ateiti maždaug kas 8 s.
                val elapsed = System.currentTimeMillis() - tickStartedAt
                // Example: a tick that takes 3,000 ms waits 5,000 ms; one that takes 7,500 ms
                // would wait 500 ms but is raised to the 1,000 ms floor, as is any tick longer
                // than 8 s.
                delay((HEARTBEAT_INTERVAL_MS - elapsed).coerceAtLeast(1_000L))
            }
        }
    }

    /**
     * A single failed ping does not flip the reported state. The result is false only once the
     * grace window has passed or enough failures have built up in a row.
     */
    private fun cameraOkForHeartbeat(camIp: String?): Boolean {
        if (camIp.isNullOrBlank()) {
            // With no IP configured, the camera is reported offline and the failure streak is
            // reset, so adding an IP later starts from zero.
            consecutiveCameraFailures = 0
            return false
        }

        val pingOk = isDeviceReachable(camIp)
        val now = System.currentTimeMillis()

        if (pingOk) {
            consecutiveCameraFailures = 0
            lastCameraOkAt = now
            prefs.edit()
                .putLong("camera_last_ok_at", now)
                .putInt("camera_consecutive_failures", 0)
                .apply()
            return true
        }

        consecutiveCameraFailures += 1
        prefs.edit().putInt("camera_consecutive_failures", consecutiveCameraFailures).apply()

        // The larger of the in-memory and stored success times is used, so a success recorded
        // before a restart still opens the grace window.
        val anchor = maxOf(lastCameraOkAt, prefs.getLong("camera_last_ok_at", 0L))
        val inGrace = anchor > 0L && now - anchor <= CAMERA_OK_GRACE_MS
        // Example: last success 60 s ago with 3 failures gives true; the 8th failure gives false;
        // a last success 130 s ago gives false whatever the count.
        return inGrace && consecutiveCameraFailures < CAMERA_FAILURES_BEFORE_OFFLINE
    }

    /**
     * True while a capture is running or still waiting in the queue. This decides whether a stop
     * finishes at once or after the worker.
     */
    private fun hasCaptureWorkInProgress(): Boolean {
        return activeCapture || pendingCaptures.get() > 0
    }

    /**
     * Turns monitoring off in prefs right away, so restarts and the watchdog stop too. The service
     * itself ends either now or when the worker finishes its current command.
     */
    private fun requestGracefulStop(reason: String) {
        shouldRestartIfKilled = false
        stopAfterCurrentRequested = true
        prefs.edit()
            .putBoolean(PREF_MONITORING_ENABLED, false)
            .putLong(PREF_MONITORING_UNTIL_AT, 0L)
            .putBoolean(PREF_STOP_AFTER_CURRENT_REQUESTED, true)
            .apply()
        GalretixWatchdogReceiver.cancel(applicationContext)
        heartbeatJob?.cancel()

        // In this branch the worker's post-capture check calls finishStopAfterCurrent once the
        // current command is done.
        if (hasCaptureWorkInProgress()) {
            addRequestStatus("Sekimas stabdomas saugiai: užbaigiama esama fotografavimo / įkėlimo užduotis ($reason)")
            ensureForeground(tr(TextKey.NOTIFICATION_STOPPING_AFTER_UPLOAD))
        } else {
            // The last heartbeat is network I/O, so it leaves the calling (often main) thread.
            scope.launch { finishStopAfterCurrent(reason) }
        }
    }

    /**
     * Called either from the worker coroutine or from a coroutine launched on scope, never
     * directly on the main thread, because of the blocking heartbeat below.
     */
    private fun finishStopAfterCurrent(reason: String) {
        shouldRestartIfKilled = false
        stopAfterCurrentRequested = false
        prefs.edit()
            .putBoolean(PREF_MONITORING_ENABLED, false)
            .putLong(PREF_MONITORING_UNTIL_AT, 0L)
            .putBoolean(PREF_STOP_AFTER_CURRENT_REQUESTED, false)
            .putBoolean(PREF_CAPTURE_BUSY, false)
            .apply()
        GalretixWatchdogReceiver.cancel(applicationContext)
        heartbeatJob?.cancel()
        stopAutoWalk()
        // Paskutinis offline heartbeat, kad web pusėje vartelis po stop kuo greičiau nenešiotų paskutinio online paketo.
        sendHeartbeat(prefs, heartbeatClient, false, prefs.getString("camera_ip", null))
        // stopSelf comes last, after the prefs are cleared and the offline heartbeat has been
        // attempted, so onDestroy sees monitoring off and schedules no restart.
        addRequestStatus("Sekimas išjungtas saugiai ($reason)")
        stopSelf()
    }

    private fun markCaptureBusy(busy: Boolean) {
        prefs.edit().putBoolean(PREF_CAPTURE_BUSY, busy).apply()
    }

    /**
     * Only opens and closes a TCP connection to port 80, sending nothing. Any failure, including a
     * timeout after 1.2 s or a bad address, returns false.
     */
    private fun isDeviceReachable(ip: String, port: Int = 80, timeoutMs: Int = CAMERA_SOCKET_TIMEOUT_MS): Boolean {
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(ip, port), timeoutMs)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    // ===================== CAPTURE FLOW =====================
    private suspend fun handleCapture(cmd: CaptureCmd) {
        // Each step returns null on failure, after logging it itself, and the command then ends
        // without an upload. Only exceptions reach the worker's error notification.
        val id = thetaTakePicture(cmd.cameraIp) ?: return
        val url = thetaWaitForFileUrl(cmd.cameraIp, id) ?: return
        val file = thetaDownloadFile(url) ?: return
        val uploaded = compressForUpload(file)

        if (cmd.jobType == JOB_BIM) {
            uploadToServer(
                url = platformUrl(prefs, UPLOAD_BIM_URL),
                headerName = "X-BIM360-Token",
                pointField = "bim_point_id",
                pointId = cmd.pointId,
                uploadToken = cmd.uploadToken,
                file = uploaded
            )
        } else {
            uploadToServer(
                url = platformUrl(prefs, UPLOAD_2D_URL),
                headerName = "X-Photo360-Token",
                pointField = "point_id",
                pointId = cmd.pointId,
                uploadToken = cmd.uploadToken,
                file = uploaded
            )
        }
        // Both temporary files are removed once the upload has run; uploaded may be file itself.
        file.delete()
        uploaded.delete()
    }

    // ===================== THETA METHODS =====================

    // THETA OSC komanda; gavus 401 kartojam su Digest Authorization.
    private fun thetaPost(ip: String, path: String, payload: String): String? {
        // Sends the payload over plain HTTP. The first attempt has no credentials, and a 401
        // response stores its challenge for the next attempt.
        val url = "http://$ip$path"
        var wwwAuth: String? = null
        // Three attempts in total: one without authentication and up to two with a Digest header
        // built from the newest challenge.
        for (attempt in 0..2) {
            val rb = Request.Builder()
                .url(url)
                .post(payload.toRequestBody("application/json".toMediaType()))
            val auth = wwwAuth
            // A 401 without a WWW-Authenticate header sets wwwAuth to null, so the next attempt is
            // sent again without credentials.
            if (auth != null) rb.header("Authorization", generateDigestHeader(prefs, auth, "POST", path))

            client.newCall(rb.build()).execute().use { r ->
                val txt = r.body?.string()
                // return@use leaves only the use block, and the for loop goes on to its next
                // attempt with the new challenge.
                if (r.code == 401) {
                    wwwAuth = r.header("WWW-Authenticate")
                    return@use
                }
                if (!r.isSuccessful) {
                    addRequestStatus("THETA $path FAIL code=${r.code} body=$txt")
                    return null
                }
                // Network exceptions from execute are not caught here. They reach the worker's
                // runCatching instead of returning null.
                return txt
            }
        }
        addRequestStatus("THETA $path FAIL after retries")
        return null
    }

    /**
     * Starts a capture and returns the command ID that the status polling needs. A null response
     * or a reply without an "id" string ends the capture.
     */
    private suspend fun thetaTakePicture(ip: String): String? = withContext(Dispatchers.IO) {
        val txt = thetaPost(ip, "/osc/commands/execute", JSONObject().put("name", "camera.takePicture").toString())
        // The regex takes the first string value stored under "id" anywhere in the response text.
        val id = extractJsonValue(txt, "id")
        addRequestStatus("takePicture id=$id")
        id
    }

    /**
     * Polls the command status up to 60 times, waiting 1 s before each poll, so it gives up after
     * roughly a minute plus the time the requests take.
     */
    private suspend fun thetaWaitForFileUrl(ip: String, id: String): String? = withContext(Dispatchers.IO) {
        // A failed status request gives null text, which matches neither "error" nor a fileUrl, so
        // polling simply continues.
        repeat(60) {
            delay(1_000L)
            val txt = thetaPost(ip, "/osc/commands/status", JSONObject().put("id", id).toString())
            // A camera-reported error ends polling at once instead of waiting out the remaining
            // attempts.
            if (extractJsonValue(txt, "state") == "error") {
                addRequestStatus("fileUrl FAIL state=error")
                return@withContext null
            }
            val fileUrl = extractJsonValue(txt, "fileUrl")
            if (fileUrl != null) {
                addRequestStatus("fileUrl OK")
                // Escaped slashes and ampersands in the JSON string are turned back into plain
                // characters before the value is used as a download URL.
                return@withContext unescapeUrl(fileUrl)
            }
        }
        addRequestStatus("fileUrl TIMEOUT id=$id")
        null
    }

    /**
     * Downloads the photo to cacheDir, using the same three-attempt Digest retry pattern as
     * thetaPost but with GET.
     */
    private suspend fun thetaDownloadFile(photoUrl: String): File? = withContext(Dispatchers.IO) {
        var wwwAuth: String? = null
        for (attempt in 0..2) {
            val req = Request.Builder().url(photoUrl)
            val auth = wwwAuth
            if (auth != null) {
                // The Digest uri is the request path. If the URL cannot be parsed or has an empty
                // path, the whole URL is used instead.
                val path = try {
                    URI(photoUrl).path.ifEmpty { photoUrl }
                } catch (_: Exception) {
                    photoUrl
                }
                req.header("Authorization", generateDigestHeader(prefs, auth, "GET", path))
            }

            client.newCall(req.build()).execute().use { r ->
                if (r.code == 401) {
                    wwwAuth = r.header("WWW-Authenticate")
                    addRequestStatus("download 401 -> got WWW-Authenticate")
                    return@use
                }

                if (!r.isSuccessful) {
                    addRequestStatus("download FAIL code=${r.code}")
                    return@withContext null
                }

                // The current time in the file name keeps successive downloads from overwriting
                // each other. handleCapture deletes the file after uploading.
                val out = File(cacheDir, "theta_${System.currentTimeMillis()}.jpg")
                // A response without a body ends the download with null, and nothing is uploaded.
                r.body?.byteStream()?.use { inp ->
                    FileOutputStream(out).use { outp -> inp.copyTo(outp) }
                } ?: return@withContext null

                addRequestStatus("download OK size=${out.length()}")
                return@withContext out
            }
        }
        addRequestStatus("download FAIL after retries")
        null
    }

    /**
     * Returns a new JPEG no larger than MAX_DIM per side, or the original file when decoding fails
     * or any exception occurs. Callers must be ready for either.
     */
    private fun compressForUpload(original: File): File {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(original.absolutePath, bounds)

            val w = bounds.outWidth
            val h = bounds.outHeight
            val maxSide = maxOf(w, h)

            // Android-safe decode (nereikia BitmapRegionDecoder)
            var sample = 1
            // Example: a 24,000 px long side gives sample 2, because 24,000/2 = 12,000 is not
            // above MAX_DIM. A 30,000 px side needs sample 4, giving 7,500.
            while ((maxSide / sample) > MAX_DIM) sample *= 2

            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            // If decoding fails, for instance because the file is not an image, bounds are -1,
            // sample stays 1 and the original file is returned unchanged.
            val decoded = BitmapFactory.decodeFile(original.absolutePath, decodeOpts) ?: return original

            // jei vis tiek per didelis po sample – galutinis resize
            var endBitmap = decoded
            val maxDecSide = maxOf(endBitmap.width, endBitmap.height)
            // Example: a decoded 12,500 × 6,250 bitmap gets scale 0.96 and becomes 12,000 × 6,000.
            if (maxDecSide > MAX_DIM) {
                val scale = MAX_DIM.toFloat() / maxDecSide.toFloat()
                val nw = (endBitmap.width * scale).toInt().coerceAtLeast(1)
                val nh = (endBitmap.height * scale).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(endBitmap, nw, nh, true)
                // createScaledBitmap can return the same bitmap when the size is unchanged, so the
                // source is recycled only when a new one was made.
                if (scaled != endBitmap) endBitmap.recycle()
                endBitmap = scaled
            }

            // Pradedam nuo aukštos kokybės ir mažinam, kol failas telpa į limitą.
            var quality = 94
            var outFile = File(cacheDir, "upload_${System.currentTimeMillis()}.jpg")

            // Quality goes 94, 92 and so on down to 82, rewriting the same file each time. That is
            // at most seven encodes, stopping at the first one within MAX_UPLOAD_BYTES.
            while (true) {
                FileOutputStream(outFile).use { fos ->
                    endBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
                }
                if (outFile.length() <= MAX_UPLOAD_BYTES || quality <= 82) break
                quality -= 2
            }

            addRequestStatus("compress OK sample=$sample q=$quality size=${outFile.length()}")
            // The final bitmap is recycled only on success. If compress throws, the catch returns
            // the original file without recycling it.
            endBitmap.recycle()
            outFile
        } catch (e: Exception) {
            addRequestStatus("compress EX: ${e.message}")
            original
        }
    }

    /**
     * Sends one multipart upload. The result is only logged and nothing is thrown, so
     * handleCapture deletes the files whether or not the upload succeeded.
     */
    private fun uploadToServer(
        url: String,
        headerName: String,
        pointField: String,
        pointId: String,
        uploadToken: String,
        file: File
    ) {
        // An empty or missing file is reported instead of being sent as an empty photo part.
        if (!file.exists() || file.length() <= 0) {
            addRequestStatus("upload FAIL: file missing/empty")
            return
        }

        val mediaType = "image/jpeg".toMediaType()

        // The point ID goes under the field name chosen by the job type, and the same token is
        // sent both as a form field and in the header.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(pointField, pointId)
            .addFormDataPart("upload_token", uploadToken)
            .addFormDataPart("photo", "photo.jpg", file.asRequestBody(mediaType))
            .build()

        val req = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .addHeader(headerName, uploadToken)
            .post(body)
            .build()

        // Both HTTP errors and exceptions are only logged; the method never throws.
        try {
            client.newCall(req).execute().use { r ->
                val txt = r.body?.string()
                if (r.isSuccessful) addRequestStatus("upload OK -> $url point=$pointId")
                else addRequestStatus("upload FAIL code=${r.code} body=$txt")
            }
        } catch (e: Exception) {
            addRequestStatus("upload EX: ${e.message}")
        }
    }

    /**
     * Regex lookup of the first quoted string value for the key. Numbers, booleans and values
     * containing quotes are never matched and give null.
     */
    internal fun extractJsonValue(json: String?, key: String): String? {
        if (json.isNullOrBlank()) return null
        val regex = Regex("""\"$key\"\s*:\s*\"([^\"]+)\"""")
        return regex.find(json)?.groupValues?.get(1)
    }

    internal fun unescapeUrl(url: String): String = url.replace("\\/", "/").replace("\\u0026", "&")

    internal fun addRequestStatus(text: String) = addRequestStatus(prefs, text)

    /**
     * Sets the end time to now plus four hours and clears any pending stop, so a stop requested
     * earlier is undone by a new manual start.
     */
    private fun enableMonitoringSession(reason: String) {
        val until = System.currentTimeMillis() + MONITORING_SESSION_MS
        shouldRestartIfKilled = true
        stopAfterCurrentRequested = false
        prefs.edit()
            .putBoolean(PREF_MONITORING_ENABLED, true)
            .putLong(PREF_MONITORING_UNTIL_AT, until)
            .putBoolean(PREF_STOP_AFTER_CURRENT_REQUESTED, false)
            .apply()
        addRequestStatus("Sekimas įjungtas 4 val. ($reason)")
    }

    /**
     * Clears the session in prefs and cancels the watchdog, but unlike finishStopAfterCurrent it
     * does not stop the service, cancel the heartbeat or send an offline heartbeat.
     */
    private fun disableMonitoringSession(reason: String) {
        stopAfterCurrentRequested = false
        prefs.edit()
            .putBoolean(PREF_MONITORING_ENABLED, false)
            .putLong(PREF_MONITORING_UNTIL_AT, 0L)
            .putBoolean(PREF_STOP_AFTER_CURRENT_REQUESTED, false)
            .apply()
        GalretixWatchdogReceiver.cancel(applicationContext)
        addRequestStatus("Sekimas išjungtas ($reason)")
    }

    private fun isMonitoringEnabled(): Boolean = isMonitoringEnabled(prefs)

    /**
     * True only for a session whose flag is still set but whose end time has passed. A cleared
     * session (flag false or end 0) is not counted as expired, so the loop does not stop twice.
     */
    private fun isMonitoringExpired(): Boolean {
        val enabled = prefs.getBoolean(PREF_MONITORING_ENABLED, false)
        val until = prefs.getLong(PREF_MONITORING_UNTIL_AT, 0L)
        return enabled && until > 0L && until <= System.currentTimeMillis()
    }

    /**
     * Either source is enough, so a request survives a restart and is seen even before onCreate
     * has loaded it.
     */
    private fun isStopAfterCurrentRequested(): Boolean {
        return stopAfterCurrentRequested || prefs.getBoolean(PREF_STOP_AFTER_CURRENT_REQUESTED, false)
    }

    private fun notificationStatusText(base: String): String {
        val until = prefs.getLong(PREF_MONITORING_UNTIL_AT, 0L)
        if (until <= System.currentTimeMillis()) return base
        // Example: an end time 90 min 30 s away shows 90 minutes; 20 s away rounds down to 0 and
        // is raised to 1.
        val leftMin = ((until - System.currentTimeMillis()) / 60_000L).coerceAtLeast(1L)
        return tr(TextKey.NOTIFICATION_AUTO_STOP_IN_MINUTES, base, leftMin)
    }

    // ===================== NOTIFICATION / FGS =====================
    private fun createNotificationChannel() {
        // Channels exist only from API 26. Creating an existing channel again is harmless, which
        // is why ensureForeground calls this every time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                tr(TextKey.NOTIFICATION_CHANNEL_NAME),
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    /**
     * Called for every status change. Each call re-enters the foreground with the same id,
     * replacing the notification text and the stop button's label.
     */
    private fun ensureForeground(text: String) {
        createNotificationChannel()

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The content intent brings the app's main activity to the front. It uses a request code
        // different from the stop action's, so the two PendingIntents stay separate.
        val contentPendingIntent = PendingIntent.getActivity(this, 3600, openIntent, piFlags)

        // Sustabdymo veiksmas notifikacijoje siunčia ACTION_STOP į šį service.
        val stopIntent = Intent(this, ForegroundService::class.java).apply {
            action = ACTION_STOP
            setPackage(packageName)
        }
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code, reused on every
        // notification update.
        val stopPendingIntent = PendingIntent.getService(this, 3602, stopIntent, piFlags)

        // Once a stop is pending, the button shows a "stopping" label; pressing it again only
        // repeats requestGracefulStop.
        val stopActionTitle = if (isStopAfterCurrentRequested()) {
            tr(TextKey.NOTIFICATION_ACTION_STOPPING)
        } else {
            tr(TextKey.NOTIFICATION_ACTION_STOP_TRACKING)
        }

        val notifBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(tr(TextKey.APP_TITLE))
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(contentPendingIntent)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            // Veiksmas kreipiasi į service, ne atidaro app.
            .addAction(
                NotificationCompat.Action.Builder(
                    0,
                    stopActionTitle,
                    stopPendingIntent
                ).build()
            )

        // From API 31, FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead of
        // letting the system delay it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notifBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }

        val notif = notifBuilder.build()

        // startForeground klaidą loginam su pilnu stack trace ir metam toliau.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The service type declared here has to match the types allowed for the service,
            // otherwise startForeground throws. From API 34 the special-use type is added.
            var serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                serviceType = serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            }
            runCatching {
                ServiceCompat.startForeground(this, NOTIF_ID, notif, serviceType)
            }.onFailure { e ->
                Log.e("ForegroundService", "startForeground nepavyko: ${e.message}", e)
                // The failure is rethrown after logging. Inside the worker's runCatching it
                // becomes a capture error; elsewhere it reaches the calling lifecycle method.
                throw e
            }
        } else {
            runCatching {
                ServiceCompat.startForeground(this, NOTIF_ID, notif, 0)
            }.onFailure { e ->
                Log.e("ForegroundService", "startForeground nepavyko: ${e.message}", e)
                throw e
            }
        }
    }
    /**
     * The system calls this when a foreground service type's time limit runs out. Capture work
     * gets a graceful stop, and an idle service stops only for this startId.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        addRequestStatus("FGS timeout type=$fgsType startId=$startId")

        // Jei vyksta foto/upload – stabdom saugiai po esamos užduoties.
        if (hasCaptureWorkInProgress()) {
            requestGracefulStop("fgs timeout")
            return
        }

        // Kitu atveju stabdom service.
        stopSelf(startId)
    }

    // ===================== WAKELOCK / WIFILOCK =====================
    private fun acquireBackgroundLocks(reason: String) {
        // PowerManager WakeLock neleidžia CPU giliai miegoti, kol bent vienas WakeLock laikomas.
        // Reference counterio nenaudojam; skambučiai paleidžia/stabdo monitoringą ir būna asimetriški.
        try {
            // Both locks are created once and are not reference-counted, so repeated acquires do
            // not stack up and one release drops each lock.
            if (wakeLock == null) {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Capture360:CameraWakeLock"
                ).apply { setReferenceCounted(false) }
            }
            // Acquires only when the lock is not held, so the log records each transition to held
            // once rather than once per call.
            if (wakeLock?.isHeld != true) {
                wakeLock?.acquire()
                addRequestStatus("WakeLock ON ($reason)")
            }
        } catch (e: Exception) {
            addRequestStatus("WakeLock EX: ${e.message}")
        }

        // WifiLock neleidžia Wi-Fi pereiti į energijos taupymo režimą.
        try {
            if (wifiLock == null) {
                val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                val wifiMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF
                // Wi-Fi is kept at full performance so camera requests and heartbeats keep working
                // while the screen is off.
                wifiLock = wm.createWifiLock(
                    wifiMode,
                    "Capture360:CameraWifiLock"
                ).apply { setReferenceCounted(false) }
            }
            if (wifiLock?.isHeld != true) {
                wifiLock?.acquire()
                addRequestStatus("WifiLock ON ($reason)")
            }
        } catch (e: Exception) {
            addRequestStatus("WifiLock EX: ${e.message}")
        }
    }

    /**
     * Releases the Wi-Fi lock first, then the wake lock. Each is handled in its own try, so a
     * failure on one does not keep the other held.
     */
    private fun releaseBackgroundLocks() {
        try {
            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
                addRequestStatus("WifiLock OFF")
            }
        } catch (e: Exception) {
            addRequestStatus("WifiLock release EX: ${e.message}")
        } finally {
            // The field is cleared even when release throws, so the next acquire creates a new
            // lock instead of reusing a broken one.
            wifiLock = null
        }

        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                addRequestStatus("WakeLock OFF")
            }
        } catch (e: Exception) {
            addRequestStatus("WakeLock release EX: ${e.message}")
        } finally {
            wakeLock = null
        }
    }

    // ===================== TOKEN REGISTER =====================
    /**
     * Registruojam FCM token serveryje pagal pair code.
     */
    private fun registerTokenToServer(fcmToken: String) {
        // The token is registered together with the pair code the app stored. Without that code,
        // the server request is not sent at all.
        val url = platformUrl(prefs, "$BASE_URL/api/registerToken")

        // A missing pair code only adds a log entry. The token stays saved and can be registered
        // on a later REGISTER_TOKEN intent.
        val code = prefs.getString("last_pair_code", null)
        if (code.isNullOrBlank()) {
            addRequestStatus("registerToken SKIP: nėra last_pair_code. Atidaryk app ir suvesk kodą dar kartą.")
            return
        }

        val payload = JSONObject().apply {
            put("token", fcmToken)
            put("code", code)
        }.toString()

        val body = payload.toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Accept", "application/json")
            .build()

        // Failures are only logged. The caller goes on to stopSelf when monitoring is off,
        // whatever the result.
        try {
            client.newCall(req).execute().use { r ->
                val txt = r.body?.string()
                if (!r.isSuccessful) {
                    addRequestStatus("registerToken FAIL code=${r.code} body=$txt")
                } else {
                    addRequestStatus("registerToken OK")
                }
            }
        } catch (e: Exception) {
            addRequestStatus("registerToken EX: ${e.message}")
        }
    }

    /**
     * Checks only that a token is stored locally, not that the server accepted it.
     */
    private fun hasRegisteredToken(): Boolean {
        val token = prefs.getString("last_fcm_token", null)
        return !token.isNullOrBlank()
    }


    /**
     * Both restart paths check this, so a service stopped by the user or by expiry is never
     * brought back.
     */
    private fun hasRegisteredTokenAndMonitoringEnabled(): Boolean {
        return hasRegisteredToken() && isMonitoringEnabled()
    }

    /**
     * Schedules one ACTION_START intent to this service 2.5 s from now. Repeated calls reuse the
     * same PendingIntent, so they replace the pending alarm rather than add more.
     */
    private fun scheduleServiceRestart(reason: String) {
        // Restartą planuojam tik jei yra token ir monitoringas įjungtas.
        if (!hasRegisteredTokenAndMonitoringEnabled()) return

        try {
            val restartIntent = Intent(applicationContext, ForegroundService::class.java).apply {
                action = ACTION_START
                setPackage(packageName)
            }

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // FLAG_IMMUTABLE is needed for PendingIntents on newer API levels. The fixed request
            // code keeps this alarm separate from the notification's intents.
            val pi = PendingIntent.getService(applicationContext, 3601, restartIntent, flags)

            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            val triggerAt = System.currentTimeMillis() + 2500L

            // setAndAllowWhileIdle lets the RTC_WAKEUP alarm fire even in Doze, at the cost of
            // less exact timing.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            addRequestStatus("Service restart scheduled ($reason)")
        } catch (e: Throwable) {
            addRequestStatus("Service restart schedule EX: ${e.message}")
        }
    }

    // ===================== LIFECYCLE =====================
    override fun onTaskRemoved(rootIntent: Intent?) {
        // A swipe from recents restarts the service only while shouldRestartIfKilled is still true
        // and a session is active with a token.
        if (shouldRestartIfKilled && hasRegisteredTokenAndMonitoringEnabled()) {
            GalretixWatchdogReceiver.schedule(applicationContext, "task removed")
            scheduleServiceRestart("task removed")
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The decision is made before any cleanup, from state that only the explicit stop paths
        // change. Teardown itself cannot turn the restart off.
        val shouldRestart = shouldRestartIfKilled && hasRegisteredTokenAndMonitoringEnabled()

        heartbeatJob?.cancel()
        workerJob?.cancel()
        autoWalkJob?.cancel()
        markCaptureBusy(false)
        releaseBackgroundLocks()
        // Cancelling the parent job also ends the coroutines launched directly on scope, such as
        // token registration and the stop coroutine.
        serviceJob.cancel()

        // The watchdog alarm and a direct restart alarm are both scheduled, so the session can
        // resume if either one fires.
        if (shouldRestart) {
            GalretixWatchdogReceiver.schedule(applicationContext, "service destroyed")
            scheduleServiceRestart("service destroyed")
        }
        super.onDestroy()
    }

    /**
     * The service cannot be bound; it is only driven by intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // ===================== AUTO WALK: SENSORS =====================
    private fun startSensors() {
        // An existing sensor thread means sensors are already running. Returning here keeps the
        // current step baselines instead of resetting them mid-walk.
        if (sensorThread != null) return
        sensorThread = HandlerThread("SensorsThread").also { it.start() }
        sensorHandler = Handler(sensorThread!!.looper)

        // The HandlerThread is started before this check, so sensor callbacks always have a looper
        // to run on once registered.
        val sm = sensorManager ?: return
        val activityRecognitionGranted = hasActivityRecognitionPermission()
        // Step sensors are requested only with activity permission. Without it, stepsNow stays at
        // 0 and no points are posted.
        val stepCounter = if (activityRecognitionGranted) sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) else null
        val stepDetector = if (activityRecognitionGranted) sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) else null
        val rotation = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // Žingsnių bazė skaičiuojama nuo dabartinės reikšmės; be leidimo žingsnių neskaičiuojam.
        // A counter total from an earlier walk is dropped, so the first new reading sets the base.
        currentStepCounter = null
        baselineStepCounter = null
        baselineStepDetector = stepDetectorCount

        if (!activityRecognitionGranted) {
            addRequestStatus("AUTO_WALK: trūksta fizinės veiklos leidimo, žingsniai neskaičiuojami")
        }

        // Listeners are registered only for sensors the device has. The rotation vector uses the
        // faster UI rate because heading changes matter more than step timing.
        if (stepCounter != null) sm.registerListener(sensorListener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL, sensorHandler)
        if (stepDetector != null) sm.registerListener(sensorListener, stepDetector, SensorManager.SENSOR_DELAY_NORMAL, sensorHandler)
        if (rotation != null) sm.registerListener(sensorListener, rotation, SensorManager.SENSOR_DELAY_UI, sensorHandler)

        addRequestStatus("Sensors started (activityPermission=$activityRecognitionGranted stepCounter=${stepCounter != null} stepDetector=${stepDetector != null} rotation=${rotation != null})")
    }

    /**
     * Below API 29, activity recognition needs no runtime grant, so the check passes
     * automatically.
     */
    private fun hasActivityRecognitionPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * unregisterListener without a sensor removes all three registrations together. quitSafely
     * lets already queued callbacks finish before the thread ends.
     */
    private fun stopSensors() {
        val sm = sensorManager ?: return
        sm.unregisterListener(sensorListener)
        sensorThread?.quitSafely()
        sensorThread = null
        sensorHandler = null
        addRequestStatus("Sensors stopped")
    }

    /**
     * Returns the steps since the baseline. The step counter is preferred when it has reported;
     * otherwise the detector count is used.
     */
    private fun stepsNow(): Long {
        val sc = currentStepCounter
        if (sc != null) {
            if (baselineStepCounter == null) {
                baselineStepCounter = sc
                return 0L
            }
            // Example: a first reading of 1,500 sets the baseline and returns 0; a later reading
            // of 1,512 returns 12. A lower reading, such as after a reboot, returns 0.
            return (sc - (baselineStepCounter ?: sc)).toLong().coerceAtLeast(0L)
        }
        // The detector baseline is taken in startSensors and at each recenter, so this counts only
        // detector events since then.
        return (stepDetectorCount - baselineStepDetector).coerceAtLeast(0L)
    }

    /**
     * Applies an anchor newer than the last one applied, but only if it belongs to the inspection
     * currently being walked.
     */
    private fun maybeApplyRecenter() {
        val currentId = autoInspectionId ?: return
        val ts = prefs.getLong("bim_anchor_ts", 0L)
        // Anchors already applied, or older ones, are ignored, so each saved anchor moves the
        // position at most once.
        if (ts <= lastAppliedAnchorTs) return

        val aInsp = prefs.getString("bim_anchor_inspection_id", null)
        // An anchor saved for a different inspection is skipped, and the walk keeps its
        // dead-reckoned position.
        if (aInsp != currentId) return

        val ax = prefs.getString("bim_anchor_x", null)?.toDoubleOrNull()
        val ay = prefs.getString("bim_anchor_y", null)?.toDoubleOrNull()
        val az = prefs.getString("bim_anchor_z", null)?.toDoubleOrNull()

        if (ax != null && ay != null && az != null) {
            autoX = ax; autoY = ay; autoZ = az
            // re-baseline steps, kad nueitų nuo naujo anchor
            baselineStepCounter = currentStepCounter
            baselineStepDetector = stepDetectorCount
            // stepsNow now counts from the new baseline, so the previous step total would
            // otherwise make the difference negative and block new points.
            lastSentSteps = 0L
            lastAppliedAnchorTs = ts
            addRequestStatus("RECENTER applied -> ($ax,$ay,$az)")
        }
    }

    // ===================== AUTO WALK: START/STOP =====================
    private fun startAutoWalk() {
        // A walk that is already running is not restarted; its loop reads the updated fields on
        // its next tick.
        if (autoWalkJob?.isActive == true) return

        // Without the permission the walk does not start at all, and the notification tells the
        // user why.
        if (!hasActivityRecognitionPermission()) {
            ensureForeground(tr(TextKey.NOTIFICATION_AUTOWALK_BLOCKED))
            addRequestStatus("AUTO_WALK blocked: trūksta fizinės veiklos / žingsnių leidimo")
            return
        }

        // Auto walk neturi nutilti užgesus ekranui.
        acquireBackgroundLocks("auto walk")
        startHeartbeatLoop()
        startSensors()

        // Each tick waits the interval, applies any new anchor, converts new steps into a move
        // along the current heading and posts the resulting point.
        autoWalkJob = scope.launch {
            ensureForeground(tr(TextKey.NOTIFICATION_AUTOWALK_ACTIVE))
            addRequestStatus("AUTO_WALK started insp=$autoInspectionId interval=$autoIntervalMs step=$autoStepLenM yawOff=$autoYawOffsetDeg")

            // start: pirmas žingsnis/įrašas ne iš karto (kad turėtų laiko judėti)
            lastSentSteps = 0L

            // The loop ends through cancellation, usually at delay, or by breaking when no
            // inspection ID is set.
            while (isActive) {
                // bazinis delay tarp "žvilgsnių"
                delay(autoIntervalMs)

                // jei INSP ID pasikeitė (pvz re-enter inspection), recenter
                val inspId = autoInspectionId ?: break
                // Recentering runs before the steps are counted, so a new anchor takes effect in
                // this tick and its steps start from zero.
                maybeApplyRecenter()

                val now = stepsNow()
                // Steps not posted yet. A tick with no new steps sends nothing, so standing still
                // produces no traffic.
                val diff = now - lastSentSteps
                if (diff > 0) {
                    lastSentSteps = now

                    val dist = diff * autoStepLenM
                    // Example: azimuth 350 with offset 20 gives 10°; azimuth 10 with offset -30
                    // gives -20, then 340 after adding 360 and taking the modulo again.
                    val yaw = ((azimuthDeg + autoYawOffsetDeg) % 360.0 + 360.0) % 360.0
                    val rad = Math.toRadians(yaw)

                    // Example: 4 new steps of 0.75 m at yaw 90° move Z by +3.0 and leave X
                    // unchanged, since cos 90° = 0.
                    autoX += cos(rad) * dist
                    autoZ += sin(rad) * dist

                    // Y laikom kaip anchor (nekeičiam)
                    postAutoPoint(inspId, autoX, autoY, autoZ, yaw)
                }
            }

            // Reached when the loop breaks normally. A cancel thrown from delay skips it, and
            // stopAutoWalk then sets the idle notification itself.
            ensureForeground(tr(TextKey.NOTIFICATION_IDLE))
        }
    }

    /**
     * Stops the loop and the sensors but keeps the position and the inspection ID, so a later
     * start without coordinates resumes from the same fields.
     */
    private fun stopAutoWalk() {
        autoWalkJob?.cancel()
        autoWalkJob = null
        stopSensors()
        addRequestStatus("AUTO_WALK stopped")
        ensureForeground(tr(TextKey.NOTIFICATION_IDLE))
    }

    /**
     * Posts one position using the stored push token as the device's identity. It returns false,
     * with a log entry, when there is no token, on an HTTP error or on an exception.
     */
    private fun postAutoPoint(inspectionId: String, x: Double, y: Double, z: Double, yawDeg: Double): Boolean {
        val token = prefs.getString("last_fcm_token", null)
        if (token.isNullOrBlank()) {
            addRequestStatus("AUTO point SKIP: last_fcm_token missing")
            return false
        }

        // The inspection ID fills the template's single %s.
        val url = platformUrl(prefs, BIM_AUTOWALK_POINT_URL_TEMPLATE.format(inspectionId))
        val json = JSONObject().apply {
            put("token", token)
            put("x", x)
            put("y", y)
            put("z", z)
            put("yaw", yawDeg)
            put("tracking_state", "SENSOR")
            put("tracking_confidence", 0.35)
            put("send_fcm", true)
        }.toString()

        val req = Request.Builder()
            .url(url)
            .post(json.toRequestBody("application/json".toMediaType()))
            .addHeader("Accept", "application/json")
            .build()

        return try {
            client.newCall(req).execute().use { r ->
                val body = r.body?.string() ?: ""
                if (!r.isSuccessful) {
                    addRequestStatus("AUTO point FAIL code=${r.code} body=$body")
                    false
                } else {
                    addRequestStatus("AUTO point OK (${x},${y},${z}) yaw=$yawDeg")
                    true
                }
            }
        } catch (e: Exception) {
            addRequestStatus("AUTO point EX: ${e.message}")
            false
        }
    }
}
