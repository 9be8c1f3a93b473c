package com.galretix.galretix360

import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.PlatformStandIn
import standin.ThetaStandIn

/**
 * The app's start here, where Robolectric is its host (README): starts the platform and THETA
 * stand-ins on loopback, points the settings at them, starts MainActivity as the launcher does and
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val code = System.getProperty("pairCode") ?: PlatformStandIn.newCode()
        val platform = PlatformStandIn(setOf(code)).start()
        val camera = ThetaStandIn("YR10123456", "127.0.0.5").start()
        RuntimeEnvironment.getApplication().getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).edit()
            .putString(ForegroundService.PREF_PLATFORM_BASE_URL, platform.baseUrl)
            .putString(MainActivity.PREF_SCAN_RANGES, "127.0.0.2-9")
            .apply()
        try {
            val screen = launchMain().idle(500)
            println("platform stand-in ${platform.baseUrl}, pairing code $code")
            println("THETA stand-in http://${camera.host}/, serial ${camera.serial} (camera details YR10 / 123456)")
            println("=== main screen ===")
            screen.texts().forEach { println(it) }
        } finally {
            platform.stop()
            camera.stop()
        }
    }
}
