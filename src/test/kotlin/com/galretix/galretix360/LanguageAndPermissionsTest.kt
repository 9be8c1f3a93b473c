/*
 * Checks the first-start language picker and the missing-permissions card on the main screen. The
 * first test starts with no stored language. The screen comes up in Lithuanian, the English choice
 * survives a second launch, and the LANGUAGE button switches back and stores LT. The second test
 * starts without granted permissions and answers the activity's requests itself through answer,
 * first denying, then granting.
 */
package com.galretix.galretix360

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class LanguageAndPermissionsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION)
    private fun en(key: TextKey) = AppTexts.text(AppLanguage.EN, key)
    private fun lt(key: TextKey) = AppTexts.text(AppLanguage.LT, key)

    /** Answers a permission request as the system does. */
    private fun answer(activity: Activity, request: ShadowActivity.PermissionsRequest, result: Int) {
        // Builds the result Intent with every requested permission given the same result, and
        // calls the activity's hidden dispatchRequestPermissionsResult by reflection, so its
        // permission result handling runs as after a real dialog.
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, data)
        )
    }

    @Test
    fun firstStartAsksForTheLanguageAndTheChoiceStays() {
        // Granted up front, so no permission request comes between launch and the picker.
        shadowOf(app).grantPermissions(*permissions)
        val screen = launchMain()
        // With no stored language, the picker and the rest of the screen use the LT texts.
        assertTrue(screen.has(lt(TextKey.CHOOSE_LANGUAGE_TITLE)))
        assertTrue(screen.has(lt(TextKey.APP_SUBTITLE)))

        screen.click("English").click(lt(TextKey.CONFIRM))
        assertFalse(screen.has(lt(TextKey.CHOOSE_LANGUAGE_TITLE)))
        assertTrue(screen.has(en(TextKey.INTRO_DESCRIPTION)))
        assertFalse(screen.has(lt(TextKey.INTRO_DESCRIPTION)))

        // A second launch reads the stored choice and skips the picker.
        val again = launchMain()
        assertTrue(again.has(en(TextKey.CAMERA_SEARCH_TITLE)))
        assertFalse(again.has(en(TextKey.CHOOSE_LANGUAGE_TITLE)))

        // LANGUAGE at the top switches back.
        again.click("${en(TextKey.LANGUAGE)}: English").click("Lietuvių").click(en(TextKey.CONFIRM))
        assertTrue(again.has(lt(TextKey.CAMERA_SEARCH_TITLE)))
        assertEquals(AppLanguage.LT, AppLanguageStore.get(app))
    }

    @Test
    fun missingPermissionsShowTheCardUntilGranted() {
        // The language is stored but nothing is granted, so launch asks for permissions.
        AppLanguageStore.set(app, AppLanguage.EN)
        val screen = launchMain()
        val activity = screen.activity
        val request = shadowOf(activity).lastRequestedPermission
        // Both permissions are asked for in one request, in the order of the permissions array.
        assertEquals(permissions.toList(), request.requestedPermissions.toList())

        answer(activity, request, PackageManager.PERMISSION_DENIED)
        screen.idle()
        assertEquals(en(TextKey.PERMISSION_SETTINGS_TOAST), ShadowToast.getTextOfLatestToast())
        for (key in listOf(TextKey.MISSING_PERMISSIONS_TITLE, TextKey.PERMISSION_NOTIFICATIONS_TITLE, TextKey.PERMISSION_STEPS_TITLE)) {
            assertTrue(screen.has(en(key)))
        }

        screen.click(en(TextKey.BUTTON_GRANT_PERMISSIONS))
        val again = shadowOf(activity).lastRequestedPermission
        // An identity check shows that the button made a new request rather than leaving the
        // denied one.
        assertTrue("asked again", again !== request)
        // Both the shadow grant and the GRANTED answer are given, so the card goes away whichever
        // of the two the activity reads.
        shadowOf(app).grantPermissions(*permissions)
        answer(activity, again, PackageManager.PERMISSION_GRANTED)
        screen.idle()
        assertFalse(screen.has(en(TextKey.MISSING_PERMISSIONS_TITLE)))
    }
}
