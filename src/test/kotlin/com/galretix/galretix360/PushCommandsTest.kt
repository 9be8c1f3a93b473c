/*
 * Drives ForegroundService the way a push arrives, through GalretixMessagingService, against
 * PlatformStandIn and a ThetaStandIn at 127.0.0.9. It checks what reaches the platform and the
 * request log. setUp stores the platform URL, camera details, an FCM token, a pair code and the
 * camera IP, so the service starts with a paired phone and a known camera. Every push after the
 * first reaches the same ForegroundService instance, which tearDown destroys.
 */
package com.galretix.galretix360

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import standin.PlatformStandIn
import standin.ThetaStandIn

@RunWith(RobolectricTestRunner::class)
class PushCommandsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
    private val platform = PlatformStandIn(setOf("ABC123")).start()
    private val camera = ThetaStandIn("YR10123456", "127.0.0.9").start()
    /**
     * Null until the first push creates the service, so later commands such as auto_walk_stop
     * reach the instance that started the walk.
     */
    private var service: ServiceController<ForegroundService>? = null

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION)
        prefs.edit()
            .putString(ForegroundService.PREF_PLATFORM_BASE_URL, platform.baseUrl)
            .putString("username", "YR10")
            .putString("password", "123456")
            .putString("last_fcm_token", "token-1")
            .putString("last_pair_code", "ABC123")
            .putString("camera_ip", "127.0.0.9")
            .apply()
    }

    @After
    fun tearDown() {
        service?.destroy()
        platform.stop()
        camera.stop()
    }

    /** Delivers a push to the app's messaging service and hands what it started to ForegroundService. */
    private fun push(intent: Intent): Intent {
        // Starting the messaging service makes it start ForegroundService, and nextStartedService
        // then takes that started intent from the shadow app.
        Robolectric.buildService(GalretixMessagingService::class.java, intent).create().startCommand(0, 1)
        val command = shadowOf(app).nextStartedService
        val running = service
        // The first push creates the service; each later one calls startCommand again on the same
        // controller with the new intent.
        if (running == null) {
            service = Robolectric.buildService(ForegroundService::class.java, command).create().startCommand(0, 1)
        } else {
            running.withIntent(command).startCommand(0, 2)
        }
        // Returned so tests can check the extras the messaging service put on the command.
        return command
    }

    /**
     * Wraps key-value pairs as extras of a MESSAGING_EVENT intent, as a data message would carry
     * them.
     */
    private fun push(vararg data: Pair<String, String>): Intent =
        push(Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { putExtra(it.first, it.second) } })

    /**
     * Reads the same pref set that the request log card clears. It is a Set, so tests find entries
     * by content or prefix, not by order.
     */
    private fun log() = prefs.getStringSet("requestStatuses", emptySet())!!

    @Test
    fun takePictureUploadsThePhotoToTheBimAndThe2dEndpoints() {
        val bimCommand = push("action" to "take_picture", "job_type" to "bim", "point_id" to "P1", "upload_token" to "up-1")
        assertEquals("127.0.0.9", bimCommand.getStringExtra(ForegroundService.EXTRA_CAMERA_IP))
        // The 30-second limit leaves time for capture, download and upload.
        assertTrue(waitUntil(30_000) { platform.at("/api/bim360/upload").isNotEmpty() })
        val bim = platform.at("/api/bim360/upload").single()
        // The bim job sends the point as bim_point_id and the upload token both as a field and as
        // a header.
        assertEquals("P1", bim.fields["bim_point_id"])
        assertEquals("up-1", bim.fields["upload_token"])
        assertEquals("up-1", bim.headers["x-bim360-token"])
        assertEquals(0xFF.toByte(), bim.photo!![0])
        assertEquals(0xD8.toByte(), bim.photo!![1])

        // This push names camera_ip itself, and the 2d job goes to the other endpoint with a
        // point_id field.
        push("action" to "take_picture", "job_type" to "2d", "camera_ip" to "127.0.0.9", "point_id" to "P2", "upload_token" to "up-2")
        assertTrue(waitUntil(30_000) { platform.at("/photo360/upload").isNotEmpty() })
        val flat = platform.at("/photo360/upload").single()
        assertEquals("P2", flat.fields["point_id"])
        assertEquals("up-2", flat.headers["x-photo360-token"])
        // Two pushes mean two captures.
        assertEquals(2, camera.picturesTaken)
        // The downloaded original and its compressed copy are removed after each upload.
        assertTrue(waitUntil { app.cacheDir.listFiles()!!.none { it.name.endsWith(".jpg") } })
    }

    @Test
    fun takePictureWithoutPointIdUploadsNothing() {
        // The push carries no point_id, so the service logs the missing-data entry instead of
        // taking a photo.
        push("action" to "take_picture", "job_type" to "bim", "upload_token" to "up-1")
        assertTrue(log().any { it.startsWith("TAKE_PICTURE: trūksta duomenų") })
        // This is a negative check, so the sleep and idleMain give any background capture or
        // upload time to happen before asserting that none did.
        Thread.sleep(1500)
        idleMain()
        assertEquals(0, camera.picturesTaken)
        assertTrue(platform.received.none { it.path.endsWith("upload") })
    }

    @Test
    fun autoWalkStepsMoveThePointFromTheAnchor() {
        val sensors = app.getSystemService(SensorManager::class.java)!!
        val stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
        shadowOf(sensors).addSensor(stepDetector)
        prefs.edit()
            .putBoolean(ForegroundService.PREF_MONITORING_ENABLED, true)
            .putLong(ForegroundService.PREF_MONITORING_UNTIL_AT, System.currentTimeMillis() + 3_600_000L)
            .apply()

        // The walk starts at (1.5, 0.5, -2) with 0.5 m steps.
        val start = push(
            "action" to "auto_walk_start", "inspection_id" to "INSP7", "interval_ms" to "200",
            "step_length_m" to "0.5", "start_x" to "1.5", "start_y" to "0.5", "start_z" to "-2"
        )
        // The "200" string extra reaches the service command as a Long.
        assertEquals(200L, start.getLongExtra(ForegroundService.EXTRA_INTERVAL_MS, 0L))
        // The first tick applies the anchor and counts steps from there.
        assertTrue(waitUntil { log().any { it.startsWith("RECENTER applied") } })
        // Four detector events give x = 1.5 + 4 × 0.5 = 3.5, while y stays 0.5.
        repeat(4) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepDetector).setValues(floatArrayOf(1f)).build()
            )
        }
        val path = "/api/bim/inspections/INSP7/points-device"
        assertTrue(log().toString(), waitUntil { platform.at(path).isNotEmpty() })
        val point = platform.at(path).first().fields
        assertEquals(3.5, point.getValue("x").toDouble(), 1e-6)
        assertEquals(0.5, point.getValue("y").toDouble(), 1e-6)
        // The point carries the stored FCM token.
        assertEquals("token-1", point["token"])

        push("action" to "auto_walk_stop")
        // Checked without waiting, so the stop entry is already written when push returns.
        assertTrue(log().contains("AUTO_WALK stopped"))
    }

    @Test
    fun autoWalkStartedAgainCountsOnlyStepsFromItsOwnStart() {
        val sensors = app.getSystemService(SensorManager::class.java)!!
        // A step counter reports running totals, unlike the detector's single steps.
        val stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).addSensor(stepCounter)
        fun count(total: Float) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(floatArrayOf(total)).build()
        )
        prefs.edit()
            .putBoolean(ForegroundService.PREF_MONITORING_ENABLED, true)
            .putLong(ForegroundService.PREF_MONITORING_UNTIL_AT, System.currentTimeMillis() + 3_600_000L)
            .apply()

        push("action" to "auto_walk_start", "inspection_id" to "INSP8", "interval_ms" to "200")
        // The total of 100 is read during the first walk.
        count(100f)
        push("action" to "auto_walk_stop")
        // 50 steps are walked while stopped; the next walk starts from the counter's new total.
        push(
            "action" to "auto_walk_start", "inspection_id" to "INSP8", "interval_ms" to "200",
            "step_length_m" to "0.5", "start_x" to "4", "start_y" to "0", "start_z" to "0"
        )
        // Waiting for the recenter to (4.0 makes sure the second walk has started before the
        // counter is read.
        assertTrue(waitUntil { log().any { it.startsWith("RECENTER applied -> (4.0") } })
        // 150 is the first total the new walk sees, and 152 adds two steps, so x = 4 + 2 × 0.5 =
        // 5.0. Neither the earlier 100 nor the 50 walked while stopped moves the point.
        count(150f)
        Thread.sleep(1000)
        count(152f)
        val path = "/api/bim/inspections/INSP8/points-device"
        assertTrue(log().toString(), waitUntil { platform.at(path).isNotEmpty() })
        assertEquals(5.0, platform.at(path).first().fields.getValue("x").toDouble(), 1e-6)
    }

    @Test
    fun newTokenIsRegisteredWithTheStoredPairCode() {
        // A token renewal arrives as ACTION_NEW_TOKEN with a "token" extra rather than as a data
        // message.
        push(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2"))
        assertTrue(waitUntil { platform.at("/api/registerToken").isNotEmpty() })
        val request = platform.at("/api/registerToken").single().fields
        assertEquals("token-2", request["token"])
        // The push has no code, so the one sent is the stored last_pair_code.
        assertEquals("ABC123", request["code"])
        // The new token replaces the stored token-1.
        assertEquals("token-2", prefs.getString("last_fcm_token", null))
    }
}
