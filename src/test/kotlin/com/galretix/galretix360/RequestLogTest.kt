/*
 * Checks under Robolectric, with English texts, that the main screen's log card opens empty and
 * shows what ForegroundService stores in the CameraPrefs set requestStatuses after a photo command
 * without data. It then checks that Copy puts a shown record on the clipboard and Clear empties
 * both the card and the stored set.
 */
package com.galretix.galretix360

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RequestLogTest {

    /**
     * Looks up the English text for a key; it matches the screen because AppLanguageStore is set
     * to EN before launch.
     */
    private fun en(key: TextKey) = AppTexts.text(AppLanguage.EN, key)

    @Test
    fun serviceRecordsShowAndCanBeCopiedAndCleared() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION)
        AppLanguageStore.set(app, AppLanguage.EN)
        val screen = launchMain()
        // While the card is hidden, its Clear button is not on screen; Show opens it with the
        // empty-log text.
        assertFalse(screen.has(en(TextKey.CLEAR_LOG)))
        screen.click(en(TextKey.SHOW))
        assertTrue(screen.has(en(TextKey.NO_LOG_RECORDS)))

        // A photo command without data is logged by the service while the card shows.
        val service = Robolectric.buildService(ForegroundService::class.java, Intent(ForegroundService.ACTION_TAKE_PICTURE))
            .create().startCommand(0, 1)
        // Re-read on every call, so each waitFor poll sees the set as last stored.
        fun records() = prefs.getStringSet("requestStatuses", emptySet())!!
        assertTrue(screen.waitFor { records().any { it.startsWith("TAKE_PICTURE: trūksta duomenų") } })
        // The message lists the stored records and the screen texts, so a timeout shows what
        // failed to match.
        assertTrue("${records()} ${screen.texts()}", screen.waitFor { screen.texts().any { it in records() } })
        val shown = screen.texts().filter { it in records() }

        screen.click(en(TextKey.COPY))
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clipboard holds one of the records the card showed.
        assertTrue(copied in shown)
        assertEquals(en(TextKey.ERROR_COPIED), ShadowToast.getTextOfLatestToast())

        screen.click(en(TextKey.CLEAR_LOG))
        assertTrue(screen.has(en(TextKey.NO_LOG_RECORDS)))
        assertTrue(shown.none { screen.has(it) })
        assertTrue(records().isEmpty())
        assertEquals(en(TextKey.LOG_CLEARED_TOAST), ShadowToast.getTextOfLatestToast())

        screen.click(en(TextKey.HIDE))
        assertFalse(screen.has(en(TextKey.NO_LOG_RECORDS)))
        service.destroy()
    }
}
