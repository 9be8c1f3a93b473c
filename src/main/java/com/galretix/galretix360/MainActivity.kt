/*
 * Hosts the Compose screens for pairing the phone with the platform, storing camera login details,
 * searching the local network for the camera, starting and stopping tracking sessions, and reading
 * the request log. The activity holds the language, dialog, permission and screen-switch states
 * that drive recomposition. Its settings live in the CameraPrefs shared preferences, which
 * ForegroundService and the receivers also read. Network work runs on IO coroutines through two
 * OkHttp clients, one with short timeouts for the search. Tracking is started and stopped by
 * intents to ForegroundService, and its state is loaded back from prefs into Compose state.
 */
package com.galretix.galretix360

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.galretix.galretix360.ui.theme.RicohThetaControllerTheme
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /** One address the camera search probes. */
    data class ScanTarget(val ip: String)

    companion object {
        // settings: the scan's address ranges, "a.b.c.first-last" or "a.b.c.d", comma separated
        const val PREF_SCAN_RANGES = "scan_ranges"
        // The phone's hotspot range; the phone's own networks are added to it.
        private const val DEFAULT_SCAN_RANGES = "192.168.43.1-254"
        /**
         * This many addresses are probed at once per batch. Stopping is checked only between
         * batches, so up to 32 probes may still finish after a stop or a hit.
         */
        private const val SCAN_PARALLEL = 32
    }

    /**
     * This client serves longer calls such as heartbeats. The probe client is built from it with
     * newBuilder, so both share one connection pool and dispatcher.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // The scan probes many addresses, most of them with no camera: short timeouts.
    private val probeClient: OkHttpClient = client.newBuilder()
        .connectTimeout(1_200, TimeUnit.MILLISECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Lazy, because the activity has no usable context until it is attached, before onCreate.
     */
    private val prefs by lazy { getSharedPreferences("CameraPrefs", MODE_PRIVATE) }
    /**
     * Compose state, so a change recomposes every text read through tr. It holds LT until onCreate
     * loads the stored choice.
     */
    private val language = mutableStateOf(AppLanguage.LT)
    private val languageDialog = mutableStateOf(false)
    private val missingPermissions = mutableStateOf(emptyList<String>())
    private val showCameraSettings = mutableStateOf(false)

    /**
     * Registered at construction, since the result API requires registration before the activity
     * is started. The missing list is refreshed first, so the permissions card reflects the
     * answer.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            refreshMissingPermissions()
            // Only refused permissions matter here; if all were granted, no toast is shown.
            val denied = result.filterValues { granted -> !granted }.keys
            if (denied.isEmpty()) return@registerForActivityResult
            // Without a rationale after a refusal, the system no longer asks.
            if (denied.any { !shouldShowRequestPermissionRationale(it) }) {
                showToast(tr(TextKey.PERMISSION_SETTINGS_TOAST))
            } else {
                showToast(tr(TextKey.PERMISSIONS_MISSING_TOAST))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        language.value = AppLanguageStore.get(this)
        // The dialog opens by itself until a language is stored.
        languageDialog.value = !AppLanguageStore.isChosen(this)
        refreshMissingPermissions()
        // Permissions are asked for at startup only when at least one is missing.
        if (missingPermissions.value.isNotEmpty()) requestMissingPermissions()
        setContent {
            RicohThetaControllerTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // A plain flag swaps the whole screen between the main and camera settings
                    // views.
                    if (showCameraSettings.value) CameraSettingsScreen() else MainScreen()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This picks up permissions granted in system settings while the app was away, which hides
        // the permissions card.
        refreshMissingPermissions()
    }

    fun tr(key: TextKey, vararg args: Any): String = AppTexts.text(language.value, key, *args)

    /**
     * Maps a stored name such as "STATUS_SEARCHING" to its key. An unknown name falls back to
     * STATUS_READY instead of throwing as valueOf would.
     */
    fun safeTextKey(name: String): TextKey =
        TextKey.entries.firstOrNull { it.name == name } ?: TextKey.STATUS_READY

    fun addRequestStatus(text: String) = ForegroundService.addRequestStatus(prefs, text)

    fun showToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    fun generateDigestHeader(wwwAuthenticate: String, method: String, uri: String): String =
        ForegroundService.generateDigestHeader(prefs, wwwAuthenticate, method, uri)

    /**
     * Reads the camera's OSC info with digest auth from the saved details. Returns the camera's
     * description for a RICOH THETA, or null for anything else, no answer or missing details.
     */
    suspend fun probeRicohCamera(ip: String): String? = withContext(Dispatchers.IO) {
        try {
            val url = "http://$ip/osc/info"
            var response = probeClient.newCall(Request.Builder().url(url).build()).execute()
            // The first request carries no credentials. On a 401 the server's digest challenge
            // builds the Authorization header and the request is sent once more. The first
            // response is closed first so its connection can be reused, and an absent challenge
            // header becomes an empty string.
            if (response.code == 401) {
                val challenge = response.header("WWW-Authenticate") ?: ""
                response.close()
                val auth = generateDigestHeader(challenge, "GET", "/osc/info")
                response = probeClient.newCall(Request.Builder().url(url).header("Authorization", auth).build()).execute()
            }
            // use closes the final response on every path, including the early returns.
            response.use { r ->
                val body = r.body?.string()
                if (!r.isSuccessful || body == null) return@withContext null
                val info = JSONObject(body)
                val manufacturer = info.optString("manufacturer")
                val model = info.optString("model")
                // The device is accepted when either its manufacturer or its model holds the
                // expected word, ignoring case; missing fields read as empty strings. The
                // description is the model, or the manufacturer if the model is blank, followed by
                // the serial: model X with serial 123 gives "X (123)".
                if (!manufacturer.contains("RICOH", true) && !model.contains("THETA", true)) return@withContext null
                "${model.ifBlank { manufacturer }} (${info.optString("serialNumber")})"
            }
        } catch (e: Exception) {
            // Any failure, such as a timeout, a refused connection or a body that is not JSON,
            // counts as no camera.
            null
        }
    }

    fun isMonitoringRequested(context: Context): Boolean =
        ForegroundService.isMonitoringEnabled(context.getSharedPreferences("CameraPrefs", MODE_PRIVATE))

    /** extend opens a new 4-hour session; without it the service only resumes a running one. */
    fun startControllerService(context: Context, extend: Boolean) {
        val intent = Intent(context, ForegroundService::class.java)
            .setAction(ForegroundService.ACTION_START)
            .putExtra(ForegroundService.EXTRA_EXTEND_MONITORING_SESSION, extend)
        // This is a foreground-service start, so the service must call startForeground soon or the
        // system stops it.
        ContextCompat.startForegroundService(context, intent)
    }

    fun stopControllerService(context: Context) {
        // The stop is sent as a command to the running service rather than through stopService, so
        // the service handles its own ending, such as after an upload.
        context.startService(Intent(context, ForegroundService::class.java).setAction(ForegroundService.ACTION_STOP))
    }

    fun sendHeartbeat(cameraOk: Boolean) {
        lifecycleScope.launch(Dispatchers.IO) {
            // The camera address is read from prefs when the heartbeat is sent, so it follows the
            // latest remembered camera.
            ForegroundService.sendHeartbeat(prefs, client, cameraOk, prefs.getString("camera_ip", null))
        }
    }

    fun requestBatteryOptimizationExemption(context: Context) {
        val pm = context.getSystemService(PowerManager::class.java) ?: return
        // An app that is already exempt gets no settings screen. runCatching absorbs the exception
        // thrown when no activity handles the request intent.
        if (pm.isIgnoringBatteryOptimizations(context.packageName)) return
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
            )
        }
    }

    fun requestExactAlarmPermissionIfNeeded(context: Context) {
        // Exact alarms need no permission before Android 12, which the watchdog's exact schedule
        // relies on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        if (am.canScheduleExactAlarms()) return
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
            )
        }
    }

    // ===================== PERMISSIONS =====================
    private fun requiredPermissions(): List<String> = buildList {
        // The notification permission exists only from Android 13 and activity recognition from
        // Android 10, so on older versions the list is empty and nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Manifest.permission.ACTIVITY_RECOGNITION)
    }

    private fun refreshMissingPermissions() {
        // The missing list is rebuilt from the live grant state each time rather than kept from
        // earlier answers.
        missingPermissions.value = requiredPermissions().filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestMissingPermissions() {
        permissionLauncher.launch(missingPermissions.value.toTypedArray())
    }

    private fun openAppSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }

    private fun chooseLanguage(choice: AppLanguage) {
        AppLanguageStore.set(this, choice)
        // Setting the state recomposes every text at once; the stored value is what later launches
        // and the service read.
        language.value = choice
        languageDialog.value = false
        // The running service redraws its notification in the new language.
        if (isMonitoringRequested(this)) startControllerService(this, false)
    }

    // ===================== CAMERA SEARCH =====================
    /** The remembered camera first, then every address of the ranges setting (or the defaults). */
    private fun scanTargets(): List<ScanTarget> {
        val ranges = prefs.getString(PREF_SCAN_RANGES, null)
            ?: (listOf(DEFAULT_SCAN_RANGES) + localNetworkRanges()).joinToString(",")
        // The set keeps insertion order and drops duplicates, so the remembered address is probed
        // first and only once, even when a range contains it.
        val ips = LinkedHashSet<String>()
        prefs.getString("camera_ip", null)?.let { ips.add(it) }
        for (range in ranges.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val prefix = range.substringBeforeLast('.')
            val hosts = range.substringAfterLast('.')
            val first = hosts.substringBefore('-').toIntOrNull() ?: continue
            val last = hosts.substringAfter('-').toIntOrNull() ?: first
            // A reversed range such as 9-3 adds no addresses.
            for (host in first..last) ips.add("$prefix.$host")
        }
        return ips.map { ScanTarget(it) }
    }

    /** The /24 of each IPv4 network the phone is on (Wi-Fi or its own hotspot). */
    private fun localNetworkRanges(): List<String> = runCatching {
        // Only site-local IPv4 addresses on interfaces that are up and not loopback count. Any
        // error while reading the interfaces leaves only the hotspot default.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
            .map { it.hostAddress.orEmpty().substringBeforeLast('.') + ".1-254" }
    }.getOrDefault(emptyList())

    private suspend fun runScan(
        stopScanning: () -> Boolean,
        onUpdate: (String) -> Unit,
        onDeviceFound: (String, String) -> Unit,
        onFinished: (Int) -> Unit
    ) {
        // Both are shared by the parallel probes, hence an atomic counter and a concurrent set.
        val foundCount = AtomicInteger(0)
        val reportedFoundIps = ConcurrentHashMap.newKeySet<String>()
        val targets = scanTargets()
        withContext(Dispatchers.IO) {
            for (batch in targets.chunked(SCAN_PARALLEL)) {
                // A hit or a stop is checked only here, between batches. Example: 254 targets make
                // eight batches, seven of 32 and one of 30.
                if (stopScanning() || foundCount.get() > 0) break
                // coroutineScope waits for every probe in the batch before the next batch starts.
                // A probe that throws cancels its siblings and ends the scan with that exception.
                coroutineScope {
                    batch.map { target ->
                        async {
                            probeScanTarget(stopScanning, foundCount, this@MainActivity, target, reportedFoundIps, onUpdate, onDeviceFound)
                        }
                    }.awaitAll()
                }
            }
        }
        // This runs after leaving the IO context, so on the caller's dispatcher; from the
        // LaunchedEffect that is the main thread.
        onFinished(foundCount.get())
    }

    // ===================== SCREENS =====================
    @Composable
    private fun MainScreen() {
        // All screen state is remembered here and handed to helper functions that load it from
        // prefs and update it.
        val requestStatuses = remember { mutableStateListOf<String>() }
        val isLogExpanded = remember { LogExpandedStateInit() }
        val errorMessage = remember { ErrorMessageStateInit() }
        val inputCode = remember { mutableStateOf("") }
        val isCodeValidated = remember { mutableStateOf(false) }
        val successMessage = remember { mutableStateOf<String?>(null) }
        val isLoading = remember { mutableStateOf(true) }
        val fcmToken = remember { mutableStateOf<String?>(null) }
        val statusKey = remember { mutableStateOf("STATUS_READY") }
        val rememberedCamera = remember { mutableStateOf<Pair<String, String>?>(null) }
        val scannedIPs = remember { mutableStateOf(emptyList<String>()) }
        val foundDevices = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
        val stopScanning = remember { mutableStateOf(false) }
        val scanning = remember { mutableStateOf(false) }
        val isScanningActive = remember { mutableStateOf(false) }
        val monitoringEnabled = remember { mutableStateOf(false) }
        val monitoringUntilAt = remember { mutableLongStateOf(0L) }
        val monitoringBusy = remember { mutableStateOf(false) }
        val monitoringStopPending = remember { mutableStateOf(false) }

        LaunchedEffect(Unit) { loadRequestStatuses(prefs, requestStatuses) }
        DisposableEffect(prefs) { requestStatusesEffect(prefs, requestStatuses) }
        LaunchedEffect(Unit) { monitoringPoll(prefs, monitoringEnabled, monitoringUntilAt, monitoringBusy, monitoringStopPending) }
        LaunchedEffect(Unit) { loadRememberedCamera(prefs, rememberedCamera) }
        LaunchedEffect(Unit) { loadFcmToken(prefs, this@MainActivity, fcmToken, errorMessage, isLoading) }
        // Keyed on scanning, so it reruns when the flag flips. The early return ignores the change
        // to false and any second start while a scan is still running.
        LaunchedEffect(scanning.value) {
            if (!scanning.value || isScanningActive.value) return@LaunchedEffect
            isScanningActive.value = true
            statusKey.value = "STATUS_SEARCHING"
            runScan(
                scanStopCheck(stopScanning),
                scannedIpsAppender(scannedIPs),
                cameraFoundHandler(prefs, this@MainActivity, foundDevices, rememberedCamera),
                scanFinishedHandler(stopScanning, statusKey, scanning, isScanningActive)
            )
        }

        // Remembered once, so the pairing card keeps one object and its states across
        // recompositions.
        val pairingCard = remember {
            CameraFinderCardContent(
                this, inputCode, isCodeValidated, successMessage, isLoading, this, fcmToken, errorMessage
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = tr(TextKey.APP_TITLE),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
                )
                TextButton(onClick = { languageDialog.value = true }) {
                    Text("${tr(TextKey.LANGUAGE)}: ${language.value.label}")
                }
            }
            Text(tr(TextKey.APP_SUBTITLE), style = MaterialTheme.typography.titleMedium)
            Text(tr(TextKey.FLOW_SUBTITLE), style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Text(tr(TextKey.INTRO_DESCRIPTION), style = MaterialTheme.typography.bodyMedium)

            // The card shows only while something is missing; onResume and the permission result
            // keep that list current.
            if (missingPermissions.value.isNotEmpty()) {
                SectionCard { PermissionsContent() }
            }
            SectionCard { with(pairingCard) { Content() } }
            SectionCard {
                Column(modifier = Modifier.padding(16.dp)) {
                    SectionTitle(tr(TextKey.CAMERA_AUTH_TITLE))
                    Text(tr(TextKey.CAMERA_AUTH_DESCRIPTION), style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(onClick = { showCameraSettings.value = true }, modifier = Modifier.padding(top = 8.dp)) {
                        Text(tr(TextKey.CAMERA_AUTH_BUTTON))
                    }
                }
            }
            SectionCard {
                CameraFinderColumnContent(
                    this@MainActivity, statusKey, rememberedCamera, scannedIPs, foundDevices,
                    stopScanning, scanning, prefs, this@MainActivity
                )
            }
            SectionCard { TrackingContent(monitoringEnabled, monitoringUntilAt, monitoringBusy, monitoringStopPending) }
            SectionCard { RequestLogCardContent(requestStatuses, this@MainActivity, isLogExpanded, prefs, this@MainActivity) }

            // versionName may be null, and an empty version is then shown.
            val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
            Text(tr(TextKey.VERSION, version), style = MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(4.dp))
            Text(tr(TextKey.RICOH_DISCLAIMER), style = MaterialTheme.typography.bodySmall)
        }

        if (languageDialog.value) LanguageDialog()
    }

    @Composable
    private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), content = content)
    }

    @Composable
    private fun SectionTitle(text: String) {
        Text(text, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
    }

    @Composable
    private fun LanguageDialog() {
        // The pick is local until confirmed; confirming calls chooseLanguage, which stores it.
        val choice = remember { mutableStateOf(language.value) }
        // Outside taps and back close the dialog only once a language is stored, so on first run a
        // choice must be confirmed.
        AlertDialog(
            onDismissRequest = { if (AppLanguageStore.isChosen(this)) languageDialog.value = false },
            title = { Text(tr(TextKey.CHOOSE_LANGUAGE_TITLE)) },
            text = {
                Column {
                    Text(tr(TextKey.CHOOSE_LANGUAGE_BODY))
                    for (option in AppLanguage.entries) {
                        Row(
                            modifier = Modifier.selectable(selected = choice.value == option, onClick = { choice.value = option }),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = choice.value == option, onClick = null)
                            Text(option.label)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { chooseLanguage(choice.value) }) { Text(tr(TextKey.CONFIRM)) }
            }
        )
    }

    @Composable
    private fun PermissionsContent() {
        Column(modifier = Modifier.padding(16.dp)) {
            SectionTitle(tr(TextKey.MISSING_PERMISSIONS_TITLE))
            Text(tr(TextKey.MISSING_PERMISSIONS_BODY), style = MaterialTheme.typography.bodyMedium)
            for (permission in missingPermissions.value) {
                // Any permission other than activity recognition is described as the notifications
                // one; these are the only two that requiredPermissions adds.
                val (title, description) = if (permission == Manifest.permission.ACTIVITY_RECOGNITION) {
                    TextKey.PERMISSION_STEPS_TITLE to TextKey.PERMISSION_STEPS_DESCRIPTION
                } else {
                    TextKey.PERMISSION_NOTIFICATIONS_TITLE to TextKey.PERMISSION_NOTIFICATIONS_DESCRIPTION
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(tr(title), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                Text(tr(description), style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = { requestMissingPermissions() }, modifier = Modifier.padding(top = 8.dp)) {
                Text(tr(TextKey.BUTTON_GRANT_PERMISSIONS))
            }
            OutlinedButton(onClick = { openAppSettings() }) { Text(tr(TextKey.BUTTON_OPEN_APP_SETTINGS)) }
        }
    }

    /** Follows the stored flags (monitoringPoll); the states in TextKey's order: stopping, busy, on, off. */
    @Composable
    private fun TrackingContent(
        monitoringEnabled: MutableState<Boolean>,
        monitoringUntilAt: MutableLongState,
        monitoringBusy: MutableState<Boolean>,
        monitoringStopPending: MutableState<Boolean>
    ) {
        val stopAction = remember {
            StopMonitoringAction(this, this, monitoringEnabled, monitoringUntilAt, monitoringBusy, monitoringStopPending)
        }
        // This uses the device's short time style. A zero end formats as the epoch, but the time
        // appears only in the on state.
        val endTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(monitoringUntilAt.longValue))
        // The order sets the priority: a pending stop wins over busy, and busy shows only while
        // enabled. With enabled, busy and stop pending all set, the stopping texts show.
        val (title, body, button) = when {
            monitoringStopPending.value -> Triple(
                TextKey.MONITORING_STATUS_STOPPING_TITLE, tr(TextKey.MONITORING_STATUS_STOPPING_BODY), TextKey.MONITORING_BUTTON_STOPPING
            )
            monitoringEnabled.value && monitoringBusy.value -> Triple(
                TextKey.MONITORING_STATUS_BUSY_TITLE, tr(TextKey.MONITORING_STATUS_BUSY_BODY), TextKey.MONITORING_BUTTON_STOP_AFTER_UPLOAD
            )
            monitoringEnabled.value -> Triple(
                TextKey.MONITORING_STATUS_ON_TITLE, tr(TextKey.MONITORING_STATUS_ON_BODY, endTime), TextKey.MONITORING_BUTTON_STOP
            )
            else -> Triple(
                TextKey.MONITORING_STATUS_OFF_TITLE, tr(TextKey.MONITORING_STATUS_OFF_BODY), TextKey.MONITORING_BUTTON_START
            )
        }
        Column(modifier = Modifier.padding(16.dp)) {
            SectionTitle(tr(title))
            Text(body, style = MaterialTheme.typography.bodyMedium)
            Button(
                onClick = {
                    if (monitoringEnabled.value) {
                        // Any stop while enabled goes through StopMonitoringAction, which the busy
                        // state labels as stopping after the upload.
                        stopAction()
                    } else {
                        // Starting opens a new session, then asks for the battery exemption and
                        // for exact alarms, in that order.
                        startControllerService(this@MainActivity, true)
                        requestBatteryOptimizationExemption(this@MainActivity)
                        requestExactAlarmPermissionIfNeeded(this@MainActivity)
                    }
                },
                enabled = !monitoringStopPending.value,
                modifier = Modifier.padding(top = 8.dp)
            ) {
                Text(tr(button))
            }
        }
    }

    @Composable
    private fun CameraSettingsScreen() {
        val username = remember { mutableStateOf(prefs.getString("username", "").orEmpty()) }
        val password = remember { mutableStateOf(prefs.getString("password", "").orEmpty()) }
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            SectionTitle(tr(TextKey.CAMERA_SETTINGS_TITLE))
            Text(tr(TextKey.CAMERA_SETTINGS_INSTRUCTIONS), modifier = Modifier.padding(vertical = 8.dp))
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(tr(TextKey.CAMERA_USERNAME_EXAMPLE)) },
                singleLine = true
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it.trim() },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                placeholder = { Text(tr(TextKey.CAMERA_PASSWORD_EXAMPLE)) },
                singleLine = true
            )
            Button(
                onClick = {
                    prefs.edit().putString("username", username.value).putString("password", password.value).apply()
                    showToast(tr(TextKey.CREDENTIALS_SAVED_TOAST))
                },
                modifier = Modifier.padding(top = 12.dp)
            ) {
                Text(tr(TextKey.SAVE))
            }
            // Returning only clears the flag; the main screen is composed anew and its remembered
            // state starts over.
            OutlinedButton(onClick = { showCameraSettings.value = false }) { Text(tr(TextKey.BACK_TO_MAIN)) }
        }
    }
}
