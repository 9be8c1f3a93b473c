package com.galretix.galretix360

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PlatformStandIn

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
    /**
     * Started at construction; JUnit makes a new instance for each test, so each test gets its own
     * server on a free port, since port 0 is passed.
     */
    private val platform = PlatformStandIn(emptySet()).start()

    private fun en(key: TextKey) = AppTexts.text(AppLanguage.EN, key)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION)
        AppLanguageStore.set(app, AppLanguage.EN)
        prefs.edit()
            .putString(ForegroundService.PREF_PLATFORM_BASE_URL, platform.baseUrl)
            .putString("last_fcm_token", "token-1")
            .putString("camera_ip", "127.0.0.8")
            .apply()
    }

    @After
    fun tearDown() = platform.stop()

    @Test
    fun startSendsHeartbeatsAndStopEndsTheSession() {
        // A listener on the stored camera_ip, port 80, stands for the camera while the test
        // expects camera_ok true in the first heartbeat.
        val camera = ServerSocket(80, 50, InetAddress.getByName("127.0.0.8"))
        val screen = launchMain()
        screen.click(en(TextKey.MONITORING_BUTTON_START))
        // The click only requests the service; Robolectric records the intent, and the test builds
        // the service from it itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(ForegroundService.ACTION_START, start.action)
        val controller = Robolectric.buildService(ForegroundService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(en(TextKey.APP_TITLE), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(en(TextKey.NOTIFICATION_ACTION_STOP_TRACKING), notification.actions.single().title)
        assertTrue(screen.waitFor { platform.at("/api/camera/heartbeat").isNotEmpty() })
        val beat = platform.at("/api/camera/heartbeat").first().fields
        assertEquals("token-1", beat["token"])
        assertEquals("true", beat["camera_ok"])
        assertEquals("127.0.0.8", beat["camera_ip"])
        assertTrue(screen.waitFor { screen.has(en(TextKey.MONITORING_STATUS_ON_TITLE)) })
        // Start sets the session end more than three hours ahead: 3 × 3,600,000 ms past now.
        assertTrue(prefs.getLong(ForegroundService.PREF_MONITORING_UNTIL_AT, 0L) > System.currentTimeMillis() + 3 * 3_600_000L)

        screen.click(en(TextKey.MONITORING_BUTTON_STOP))
        val stop = shadowOf(app).nextStartedService
        assertEquals(ForegroundService.ACTION_STOP, stop.action)
        // The stop intent goes to the same service instance with a new startId.
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(screen.waitFor { shadowOf(service).isStoppedBySelf })
        // The last heartbeat, sent on stopping, reports camera_ok false.
        assertEquals("false", platform.at("/api/camera/heartbeat").last().fields["camera_ok"])
        assertFalse(prefs.getBoolean(ForegroundService.PREF_MONITORING_ENABLED, true))
        assertEquals(0L, prefs.getLong(ForegroundService.PREF_MONITORING_UNTIL_AT, -1L))
        assertTrue(screen.waitFor { screen.has(en(TextKey.MONITORING_STATUS_OFF_TITLE)) })
        controller.destroy()
        camera.close()
    }

    @Test
    fun watchdogRestartsAStaleServiceOnlyDuringASession() {
        val receiver = GalretixWatchdogReceiver()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // With no session stored, the watchdog starts nothing.
        receiver.onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)

        val now = System.currentTimeMillis()
        // Session on until an hour ahead with an alive stamp five minutes old: the watchdog
        // restarts the service and schedules an alarm.
        prefs.edit()
            .putBoolean(ForegroundService.PREF_MONITORING_ENABLED, true)
            .putLong(ForegroundService.PREF_MONITORING_UNTIL_AT, now + 3_600_000L)
            .putLong("service_alive_at", now - 300_000L)
            .apply()
        receiver.onReceive(app, Intent())
        assertEquals(ForegroundService.ACTION_START, shadowOf(app).nextStartedService.action)
        assertNotNull(alarms.nextScheduledAlarm)

        // A current alive stamp means the service counts as running, so no restart.
        prefs.edit().putLong("service_alive_at", now).apply()
        receiver.onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)

        GalretixWatchdogReceiver.cancel(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
