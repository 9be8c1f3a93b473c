/*
 * Launches the main screen with permissions granted and English stored, and checks that one text
 * from each card is shown, plus the version line formatted with "1.0".
 */
package com.galretix.galretix360

import android.Manifest
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun mainScreenShowsEveryCardInTheStoredLanguage() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION)
        AppLanguageStore.set(app, AppLanguage.EN)
        val screen = launchMain()

        val expected = listOf(
            TextKey.APP_TITLE, TextKey.APP_SUBTITLE, TextKey.FLOW_SUBTITLE, TextKey.INTRO_DESCRIPTION,
            TextKey.PHONE_PAIRING_TITLE, TextKey.CAMERA_AUTH_TITLE, TextKey.CAMERA_SEARCH_TITLE,
            TextKey.MONITORING_STATUS_OFF_TITLE, TextKey.REQUEST_LOG, TextKey.RICOH_DISCLAIMER
        ).map { AppTexts.text(AppLanguage.EN, it) } + AppTexts.text(AppLanguage.EN, TextKey.VERSION, "1.0")
        // The failure message includes every shown text, so a missing card can be told apart from
        // a changed wording.
        for (text in expected) assertTrue("missing: $text in ${screen.texts()}", screen.has(text))
    }
}
