package com.galleza.mahadevapp

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import com.google.firebase.messaging.FirebaseMessaging
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = Backend.start()

    @Test
    fun startShowsNumberFieldAndRegister() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.findViewById<EditText>(R.id.etRegMoNo).isShown)
        assertEquals("Register", activity.findViewById<Button>(R.id.btnRegister).text.toString())
    }

    @Test
    fun startUpAsksForCallPhoneAndOffersSettingsWhenPermanentlyDenied() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single fails unless Dexter's request was started exactly once.
        val request = Backend.startedBy(activity).single { it.component?.className == DexterActivity::class.java.name }
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, request).setup().get()
        val asked = shadowOf(dexter).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        // A denial of the one permission asked for leads the app to its Need Permissions dialog,
        // whose positive button opens the app's details page in system settings.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Need Permissions", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The settings intent names this app's package as a package: URI.
        val settings = Backend.startedBy(activity).single { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        assertEquals("package:com.galleza.mahadevapp", settings.data.toString())

        // No Play services here: the FCM token request fails, and the app goes on.
        val token = FirebaseMessaging.getInstance().token
        // Waiting only for completion, not for success, lets the test go on whether or not the
        // token request fails; auto-init staying on and the activity not finishing show that
        // start-up carried on.
        Backend.waitFor { token.isComplete }
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
        assertFalse(activity.isFinishing)
    }
}
