package com.galretix.galretix360

import android.Manifest
import android.content.Context
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.ThetaStandIn

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
    /**
     * Started in the initializer, so each test instance gets its own camera, which tearDown stops.
     */
    private val camera = ThetaStandIn("YR10123456", "127.0.0.6").start()
    private lateinit var screen: Screen

    private fun en(key: TextKey, vararg args: Any) = AppTexts.text(AppLanguage.EN, key, *args)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION)
        AppLanguageStore.set(app, AppLanguage.EN)
        prefs.edit().putString(MainActivity.PREF_SCAN_RANGES, "127.0.0.2-8").apply()
        screen = launchMain()
    }

    @After
    fun tearDown() = camera.stop()

    /**
     * Opens the settings screen, fills the two fields found by their example labels, saves, checks
     * the toast and returns, so a later scan uses these details.
     */
    private fun saveCameraDetails(first: String, second: String) {
        screen.click(en(TextKey.CAMERA_AUTH_BUTTON))
        assertTrue(screen.has(en(TextKey.CAMERA_SETTINGS_INSTRUCTIONS)))
        screen.type(en(TextKey.CAMERA_USERNAME_EXAMPLE), first).type(en(TextKey.CAMERA_PASSWORD_EXAMPLE), second)
        screen.click(en(TextKey.SAVE))
        assertEquals(en(TextKey.CREDENTIALS_SAVED_TOAST), ShadowToast.getTextOfLatestToast())
        screen.click(en(TextKey.BACK_TO_MAIN))
    }

    /**
     * The status is checked only as screen text, and waitFor must report it within its own wait.
     */
    private fun scanUntil(status: TextKey) {
        screen.click(en(TextKey.SCAN_AGAIN))
        assertTrue(screen.waitFor { screen.has(en(status)) })
    }

    @Test
    fun rightDetailsFindRememberAndPhotographTheCamera() {
        saveCameraDetails("YR10", "123456")
        assertEquals("YR10", prefs.getString("username", null))
        assertEquals("123456", prefs.getString("password", null))

        // Once found at .6, the screen names the camera and the address it is remembered at, and
        // camera_ip keeps that address.
        scanUntil(TextKey.STATUS_FOUND)
        val info = "RICOH THETA X (YR10123456)"
        assertTrue(screen.has(info))
        assertTrue(screen.has(en(TextKey.REMEMBERED_CAMERA, info, "127.0.0.6")))
        // The range's first address, .2, also shows as an IP_ADDRESS line.
        assertTrue(screen.has(en(TextKey.IP_ADDRESS, "127.0.0.2")))
        assertEquals("127.0.0.6", prefs.getString("camera_ip", null))

        screen.click(en(TextKey.REMEMBER))
        assertTrue(screen.waitFor { ShadowToast.getTextOfLatestToast() == en(TextKey.CAMERA_REMEMBERED_TOAST, info, "127.0.0.6") })

        screen.click(en(TextKey.TAKE_PHOTO))
        val success = en(TextKey.MANUAL_PHOTO_SUCCESS, "127.0.0.6", "")
        // startsWith lets the log entry carry text after the formatted success message.
        assertTrue(screen.waitFor { prefs.getStringSet("requestStatuses", emptySet())!!.any { it.startsWith(success) } })
        assertEquals(1, camera.picturesTaken)
        // The camera's 401 answer is closed before the retry, so no connection stays held.
        val pool = (screen.activity as MainActivity).client.connectionPool
        assertEquals(pool.connectionCount(), pool.idleConnectionCount())
    }

    @Test
    fun wrongDetailsFindNothing() {
        // With the wrong second value, the scan ends NOT_FOUND and no camera_ip is stored.
        saveCameraDetails("YR10", "999999")
        scanUntil(TextKey.STATUS_NOT_FOUND)
        assertNull(prefs.getString("camera_ip", null))
        assertTrue(screen.has(en(TextKey.NO_CAMERAS_FOUND)))
    }

    @Test
    fun stopEndsTheScan() {
        // An address that answers slowly keeps the first probes busy.
        val slow = ServerSocket(80, 50, InetAddress.getByName("127.0.0.7"))
        // Each accepted connection is held 1.5 s before closing. Closing slow makes accept throw,
        // which runCatching absorbs, and that ends the thread.
        thread(isDaemon = true) { runCatching { while (true) slow.accept().also { Thread.sleep(1500) }.close() } }
        // The range starts at the slow address, so probes are still busy when STOP is clicked.
        prefs.edit().putString(MainActivity.PREF_SCAN_RANGES, "127.0.0.7-90").apply()
        saveCameraDetails("YR10", "123456")
        screen.click(en(TextKey.SCAN_AGAIN)).click(en(TextKey.STOP))
        assertTrue(screen.waitFor { screen.has(en(TextKey.STATUS_STOPPED)) })
        // .90 is the range's last address, and it never showing means the stop cut the scan short.
        assertFalse(screen.has(en(TextKey.IP_ADDRESS, "127.0.0.90")))
        slow.close()
    }
}
