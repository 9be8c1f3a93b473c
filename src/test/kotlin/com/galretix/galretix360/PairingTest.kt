/*
 * Exercises phone pairing on the main screen against PlatformStandIn, which accepts only the code
 * ABC123. setUp points PREF_PLATFORM_BASE_URL at it before launch, so pairing requests go there
 * and are recorded by path. The tests cover a good code, an unknown code, and input that is
 * rejected before any request is sent.
 */
package com.galretix.galretix360

import android.Manifest
import android.content.Context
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
import standin.PlatformStandIn

@RunWith(RobolectricTestRunner::class)
class PairingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
    private val platform = PlatformStandIn(setOf("ABC123")).start()
    private lateinit var screen: Screen

    private fun en(key: TextKey) = AppTexts.text(AppLanguage.EN, key)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION)
        AppLanguageStore.set(app, AppLanguage.EN)
        prefs.edit().putString(ForegroundService.PREF_PLATFORM_BASE_URL, platform.baseUrl).apply()
        screen = launchMain()
    }

    @After
    fun tearDown() = platform.stop()

    @Test
    fun goodCodePairsStoresTheTokenAndStartsTracking() {
        screen.type(en(TextKey.TEMP_CODE_LABEL), "ABC123").click(en(TextKey.PAIR_WITH_GALRETIX))
        assertTrue(screen.waitFor { screen.has(en(TextKey.PHONE_PAIRING_READY)) })
        assertTrue(screen.has(en(TextKey.TOKEN_LINKED_READY)))

        // single() also asserts that exactly one registration request was made.
        val request = platform.at("/api/registerToken").single()
        assertEquals("ABC123", request.fields["code"])
        val token = request.fields.getValue("token")
        // The token sent must be a generated value longer than 20 characters, and the same value
        // is stored as last_fcm_token.
        assertTrue(token.length > 20)
        assertEquals(token, prefs.getString("last_fcm_token", null))
        assertEquals("ABC123", prefs.getString("last_pair_code", null))

        // Pairing starts ForegroundService with the extend-session flag set.
        val started = shadowOf(app).nextStartedService
        assertEquals(ForegroundService::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra(ForegroundService.EXTRA_EXTEND_MONITORING_SESSION, false))
    }

    @Test
    fun unknownCodeShowsInvalidOrExpired() {
        screen.type(en(TextKey.TEMP_CODE_LABEL), "ZZZ999").click(en(TextKey.PAIR_WITH_GALRETIX))
        // The failure text is the app's string resource formatted with the invalid-or-expired
        // message.
        val expected = app.getString(R.string.register_device_failed, en(TextKey.INVALID_OR_EXPIRED_CODE))
        assertTrue(screen.waitFor { screen.has(expected) })
        // The pair button is enabled again after the failure, and no pair code is stored.
        assertTrue(screen.isEnabled(en(TextKey.PAIR_WITH_GALRETIX)))
        assertNull(prefs.getString("last_pair_code", null))
    }

    @Test
    fun emptyOrShortCodeSendsNothing() {
        screen.click(en(TextKey.PAIR_WITH_GALRETIX))
        assertTrue(screen.has(en(TextKey.ENTER_CODE_TOAST)))

        // Separators are dropped from the code.
        screen.type(en(TextKey.TEMP_CODE_LABEL), "AB-12")
        // The field drops the separator, leaving four characters, which is too short.
        assertTrue(screen.has("AB12"))
        screen.click(en(TextKey.PAIR_WITH_GALRETIX))
        assertTrue(screen.has(en(TextKey.CODE_MUST_BE_6)))
        // The length message replaces the earlier enter-code message.
        assertFalse(screen.has(en(TextKey.ENTER_CODE_TOAST)))

        // The pause gives any stray request time to arrive before checking that none did.
        Thread.sleep(300)
        assertTrue(platform.received.isEmpty())
    }
}
