package com.galleza.mahadevapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyIsUserLogin
import com.galleza.mahadevapp.Utils.keyUserToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Backend.start()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun register(activity: MainActivity, mono: String) {
        activity.findViewById<EditText>(R.id.etRegMoNo).setText(mono)
        activity.findViewById<Button>(R.id.btnRegister).performClick()
    }

    private fun registered(): MainActivity {
        val activity = start()
        register(activity, "9876543210")
        // Waiting on respOtp waits for the register reply, which opens the OTP dialog.
        Backend.waitFor { activity.respOtp.isNotEmpty() }
        // The result is thrown away; asking drains the queue of started intents.
        Backend.startedBy(activity)
        return activity
    }

    private fun verify(activity: MainActivity, pin: String) {
        activity.pinView.setText(pin)
        activity.btnVerify.performClick()
    }

    @Test
    fun numberIsCheckedThenRegisteredAndTheOtpDialogShowsIt() {
        val activity = start()
        val field = activity.findViewById<EditText>(R.id.etRegMoNo)
        // Empty and nine-digit numbers set errors on the field and send nothing, so apiRegister is
        // still unset.
        register(activity, "")
        assertEquals(app.getString(R.string.err_mono_require), field.error)
        register(activity, "987654321")
        assertEquals(app.getString(R.string.err_mono_ten_digit), field.error)
        assertNull(activity.apiRegister)

        register(activity, "9876543210")
        Backend.waitFor { activity.respOtp.isNotEmpty() }
        assertTrue(activity.otpDialog.isShowing)
        assertEquals(app.getString(R.string.label_enter_mono, "9876543210"),
            activity.otpDialog.findViewById<TextView>(R.id.tvOTPDialogMoNo).text.toString())
        assertEquals("OTP sent to 9876543210", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noNetworkShowsNoConnAndSendsNothing() {
        val activity = start()
        // A null active network is what the app reads as being offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        register(activity, "9876543210")
        assertEquals(app.getString(R.string.no_conn), ShadowToast.getTextOfLatestToast())
        assertNull(activity.apiRegister)
    }

    @Test
    fun verifyChecksTheOtpAndTheRightOneSignsIn() {
        val activity = registered()
        verify(activity, "123")
        assertEquals("Please enter 4 digit OTP", ShadowToast.getTextOfLatestToast())
        // Picks a code sure to differ from the server's OTP: 1111 if the OTP is 0000, otherwise
        // 0000.
        verify(activity, if (activity.respOtp == "0000") "1111" else "0000")
        assertEquals("OTP is incorrect", ShadowToast.getTextOfLatestToast())

        verify(activity, activity.respOtp)
        // The right code goes to verify-user.php; its message is shown as a toast, and success
        // stores the login flag and the token.
        Backend.waitFor { ShadowToast.getTextOfLatestToast() == "Mobile number verified" }
        assertTrue(SharedPref.getBooleanValue(app, keyIsUserLogin))
        assertEquals(activity.userToken, SharedPref.getStringValue(app, keyUserToken))
        // Nothing starts at once; after 3 s of idling the delayed start of CategoryList runs and
        // MainActivity finishes.
        assertEquals(emptyList<Intent>(), Backend.startedBy(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(CategoryList::class.java.name, Backend.startedBy(activity).single().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun countdownEndAllowsResendWhichOpensANewDialog() {
        val activity = registered()
        val first = activity.otpDialog
        // 31 s of idling runs out the resend countdown, which enables resend and disables verify
        // and the pin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(activity.btnResend.isEnabled)
        assertFalse(activity.btnVerify.isEnabled)
        assertFalse(activity.pinView.isEnabled)

        // Resend dismisses the old dialog at once, and the new register reply opens a different
        // one.
        activity.btnResend.performClick()
        assertFalse(first.isShowing)
        Backend.waitFor { activity.otpDialog !== first }
        assertTrue(activity.otpDialog.isShowing)
        assertNotSame(first, activity.otpDialog)
    }

    @Test
    fun smsFromTheShopFillsThePin() {
        // The matching SMS sent before registering has no dialog to fill, and the other sender's
        // code is ignored, so only the last SMS fills the pin, with 5678.
        sms("AD-DEMOSB", "Your OTP is 1234, before any dialog asks for it")
        val activity = registered()
        sms("AD-OTHERS", "Code 4321")
        assertEquals("", activity.pinView.text.toString())
        sms("AD-DEMOSB", "Your OTP is 5678, do not share it")
        assertEquals("5678", activity.pinView.text.toString())
    }

    @Test
    fun signedInUserGoesStraightToCategoryList() {
        SharedPref.setBooleanValue(app, keyIsUserLogin, true)
        val activity = start()
        // With the flag stored, start skips the number screen: CategoryList is started and
        // MainActivity finishes.
        assertTrue(Backend.startedBy(activity).any { it.component!!.className == CategoryList::class.java.name })
        assertTrue(activity.isFinishing)
    }

    /** Broadcasts an incoming SMS as the phone does: an SMS-DELIVER PDU from an alphanumeric sender. */
    private fun sms(sender: String, body: String) {
        val pdu = ByteArrayOutputStream()
        pdu.write(0x00) // no SMSC
        pdu.write(0x04) // SMS-DELIVER
        // The sender's length in semi-octets of its 7-bit packing: for AD-DEMOSB, 9 characters
        // take 63 bits, and (63 + 3) / 4 = 16.
        pdu.write((sender.length * 7 + 3) / 4)
        pdu.write(0xD0) // alphanumeric sender
        pdu.write(septets(sender))
        // Protocol id 0 and data coding 0 (the 7-bit default alphabet), then the seven-octet
        // timestamp.
        pdu.write(byteArrayOf(0, 0, 0x62, 0x21, 0x71, 0, 0, 0, 0))
        // With 7-bit coding the user data length counts septets, which here is the character
        // count.
        pdu.write(body.length)
        pdu.write(septets(body))
        // pdus and format are the extras an SMS_RECEIVED broadcast carries; idling then runs the
        // receiver on the main looper.
        val intent = Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", arrayOf<Any>(pdu.toByteArray()))
            .putExtra("format", "3gpp")
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Packs each character's code as a 7-bit septet, low bits first. For AB: A (0x41) fills 7
     * bits; B (0x42) shifted by 7 gives 0x2141 with 14 bits, so 0x41 is written and 6 bits (0x21)
     * stay; the end writes those, giving 41 21.
     */
    private fun septets(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        var bits = 0
        var count = 0
        for (c in text) {
            bits = bits or (c.code shl count)
            count += 7
            while (count >= 8) {
                out.write(bits and 0xFF)
                bits = bits ushr 8
                count -= 8
            }
        }
        // The leftover bits form a last byte whose unused high bits are zero.
        if (count > 0) out.write(bits)
        return out.toByteArray()
    }
}
