/*
 * Runs a phone-number login by one-time code. When the stored login flag is already set, it goes
 * straight to CategoryList; otherwise the register button checks the number and calls doLogin,
 * whose response supplies a user token and an OTP. showOTPDialog then shows a PIN dialog with a
 * 30-second countdown. A matching PIN calls verifyUser, which saves the flag and token and opens
 * CategoryList. The fields mono, respOtp and userToken are shared state: doLogin fills them, and
 * the dialog and verifyUser read them, so a successful register response must come before any
 * verification. Separately, the CALL_PHONE permission is asked for again until it is granted, or
 * the user is sent to app settings.
 */
package com.galleza.mahadevapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galleza.mahadevapp.Utils.Boast
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyIsUserLogin
import com.galleza.mahadevapp.Utils.keyUserToken
import com.galleza.mahadevapp.interfaces.SmsListener
import com.galleza.mahadevapp.models.OTPModel
import com.galleza.mahadevapp.models.RegisterModel
import com.galleza.mahadevapp.receiver.OTPReceiver
import com.galleza.mahadevapp.retrofitClient.RetrofitClientSingleton
import com.galleza.mahadevapp.retrofitClient.baseUrl
import com.galleza.mahadevapp.retrofitClient.isNetworkAvailable
import com.chaos.view.PinView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    /**
     * Request code that onActivityResult matches, though that branch takes no action.
     */
    private val CREDENTIAL_PICKER_REQUEST = 1
    private lateinit var etRegMoNo: EditText
    lateinit var pbMain: ProgressBar
    /**
     * Trimmed number from the input field, set on each register click and reused for the dialog
     * label and by resend.
     */
    var mono = ""
    /**
     * Assigned in showSettingsDialog before show(), so the button lambdas that call cancel() on it
     * reach the dialog just built.
     */
    lateinit var dialog: AlertDialog

    var apiRegister: Call<RegisterModel>? = null
    var apiOTP: Call<OTPModel>? = null
    lateinit var otpDialog: Dialog
    lateinit var pinView: PinView
    lateinit var rlTiming: RelativeLayout
    lateinit var pbOTPTiming: ProgressBar
    lateinit var tvTiming: TextView
    lateinit var btnVerify: Button
    lateinit var btnResend: Button
    /**
     * Nullable so startWaitTimer can cancel a countdown left over from an earlier dialog.
     */
    var counter: CountDownTimer? = null
    /**
     * OTP from the register response that the entered PIN is compared with; onFinish resets it to
     * "" when the countdown ends.
     */
    var respOtp = ""
    /**
     * Token from the register response; verifyUser sends it and stores it after success.
     */
    var userToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // finish() only schedules the close, so the rest of onCreate still runs on this pass even
        // when the user is already logged in.
        if (SharedPref.getBooleanValue(
                this,
                keyIsUserLogin,
                false
            )
        ) {
            val i = Intent(this, CategoryList::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Assigning flags replaces the flag added on the line above, so the intent ends with
            // CLEAR_TOP and SINGLE_TOP.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
            finish()
        }

        val btnRegister = findViewById<Button>(R.id.btnRegister)
        etRegMoNo = findViewById(R.id.etRegMoNo)
        pbMain = findViewById(R.id.pbMain)

        // Runs on every create, so a logged-out user is asked for the call permission each time
        // this screen opens.
        requestPhoneCallPermission()
        btnRegister.setOnClickListener {
            mono = etRegMoNo.text.toString().trim()
            // Only the length is checked: "98765" gets the ten-digit error, while any entry of 10
            // or more characters goes on to the request.
            when {
                (mono.isEmpty()) -> {
                    etRegMoNo.error = resources.getString(R.string.err_mono_require)
                }
                (mono.length < 10) -> {
                    etRegMoNo.error = resources.getString(R.string.err_mono_ten_digit)
                }
                else -> {
                    etRegMoNo.error = null

                    // Without a network the request is never made and only a message is shown.
                    if (isNetworkAvailable(this)) {
                        doLogin(mono)
                    } else Boast.makeText(
                        this,
                        R.string.no_conn
                    ).show()
                }
            }
        }

        // isComplete is true for any finished task, failed ones included, so the "Sync" topic
        // subscription runs whether or not a token came back.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isComplete) {
                Log.d("MainActivity", "Refreshed token received")
                FirebaseMessaging.getInstance().subscribeToTopic("Sync")
                    .addOnCompleteListener { }
            }
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true)
    }

    /**
     * Rebuilt each time the dialog opens, so it always reads the current pinView and respOtp.
     */
    lateinit var verifyBtnClick: View.OnClickListener
    /**
     * Creates a fresh Dialog each time. It cannot be cancelled, so it closes only through resend
     * or a successful verification.
     */
    private fun showOTPDialog() {
        otpDialog = Dialog(this)

        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        otpDialog.setCancelable(false)
        otpDialog.setContentView(R.layout.dialog_verify_otp)

        pinView = otpDialog.findViewById(R.id.pinView)
        pinView.setItemBackgroundColor(ContextCompat.getColor(this, R.color.app_red))

        rlTiming = otpDialog.findViewById(R.id.rlTiming)
        pbOTPTiming = otpDialog.findViewById(R.id.pbOTPTiming)
        tvTiming = otpDialog.findViewById(R.id.tvTiming)
        btnVerify = otpDialog.findViewById(R.id.btnVerify)
        btnResend = otpDialog.findViewById(R.id.btnResend)
        val tvMoNo = otpDialog.findViewById<TextView>(R.id.tvOTPDialogMoNo)
        tvMoNo.text = resources.getString(R.string.label_enter_mono, mono)

        rlTiming.visibility = View.VISIBLE
        // The bar and the label both start at 30, and each timer tick takes one away from the bar.
        pbOTPTiming.progress = 30
        tvTiming.text = "30"
        btnResend.isEnabled = false
        pinView.isEnabled = true
        btnVerify.isEnabled = true
        pinView.text!!.clear()
        // Whatever text the SMS receiver hands over is put into the PIN field as it is.
        OTPReceiver.bindListener(object : SmsListener {
            override fun messageReceived(messageText: String?) {
                pinView.setText(messageText)
            }
        })
        startWaitTimer()
        verifyBtnClick = object : View.OnClickListener {
            override fun onClick(v: View?) {
                val pinEntered = pinView.text.toString().trim()
                // The checks run in order: empty, not exactly 4 characters, then a match with
                // respOtp. After a timeout respOtp is "", and an empty PIN is stopped by the first
                // branch, so it can never match.
                when {
                    (pinEntered.isEmpty()) -> {
                        Toast.makeText(this@MainActivity, "Please enter OTP", Toast.LENGTH_LONG)
                            .show()
                    }
                    (pinEntered.length != 4) -> {
                        Toast.makeText(
                            this@MainActivity,
                            "Please enter 4 digit OTP",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    (pinEntered == respOtp) -> {
                        rlTiming.visibility = View.GONE

                        verifyUser()
                    }
                    else -> {
                        Boast.makeText(
                            this@MainActivity,
                            "OTP is incorrect",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
        btnVerify.setOnClickListener(verifyBtnClick)
        // Resend resets the controls, sends a new register request and closes this dialog. A
        // successful response then opens a new dialog with a new OTP and a restarted timer.
        btnResend.setOnClickListener {
            btnResend.isEnabled = false
            pinView.isEnabled = true
            btnVerify.isEnabled = true
            pinView.text!!.clear()
            doLogin(mono)

            otpDialog.dismiss()
        }

        otpDialog.show()
    }

    private fun startWaitTimer() {
        // Cancelling first keeps two timers from decrementing the same bar.
        counter?.cancel()
        // 30000 ms at 1000 ms steps. CountDownTimer calls onTick once right after start, so the
        // label reads 29, 28 and so on, one step per tick that arrives.
        counter = object : CountDownTimer(30000, 1000) {
            // On expiry the verify button and PIN field are disabled, resend is enabled and
            // respOtp is cleared, so the old code can no longer verify.
            override fun onFinish() {
                rlTiming.visibility = View.GONE
                btnResend.isEnabled = true
                btnVerify.isEnabled = false
                pinView.isEnabled = false
                pinView.text!!.clear()
                respOtp = ""
            }

            override fun onTick(millisUntilFinished: Long) {
                pbOTPTiming.progress = pbOTPTiming.progress - 1
                tvTiming.text = "${pbOTPTiming.progress}"
            }
        }.start()
    }


    /**
     * Request code 101 is the one openSettings uses, so coming back from app settings checks the
     * permission again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CREDENTIAL_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {

        } else if (requestCode == 101) {
            // Back from the app settings screen: ask for the permission again
            requestPhoneCallPermission()
        }
    }

    /**
     * Dexter calls only the overridden listener methods here: onPermissionsChecked and the
     * list-based rationale callback.
     */
    fun requestPhoneCallPermission() {
        Dexter.withContext(this)
            .withPermissions(
                Manifest.permission.CALL_PHONE
            ).withListener(object : MultiplePermissionsListener {
                fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) {
                    token.continuePermissionRequest()
                }

                fun onPermissionDenied(response: PermissionDeniedResponse) {
                    if (response.isPermanentlyDenied) {
                        showSettingsDialog()
                    } else {
                        requestPhoneCallPermission()
                    }
                }

                // A permanent denial opens the settings dialog. Any other refusal asks again right
                // away, which can repeat until the user grants or permanently denies.
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null) {
                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied) {
                            // show alert dialog navigating to Settings

                            showSettingsDialog()
                        } else if (!report.areAllPermissionsGranted()) {
                            requestPhoneCallPermission()
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    requests: List<PermissionRequest?>?,
                    token: PermissionToken?
                ) {
                    // The request goes on without any explanation being shown to the user.
                    token!!.continuePermissionRequest()
                }

                fun onPermissionGranted(response: PermissionGrantedResponse) {
                }

            })
            .check()
    }

    /**
     * The dialog cannot be dismissed without a choice. "Cancel" closes this activity, and "GOTO
     * SETTINGS" opens the app's settings page.
     */
    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Need Permissions")
        builder.setMessage(
            "This app needs permission to use this feature. You can grant them in app settings."
        )
        builder.setPositiveButton("GOTO SETTINGS",
            DialogInterface.OnClickListener { dialogInterface, i ->
                dialog.cancel()
                openSettings()
            })
        builder.setNegativeButton("Cancel",
            DialogInterface.OnClickListener { dialogInterface, i ->
                dialog.cancel()
                finish()
            })
        dialog = builder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun openSettings() {
        // Opens the system details page for this app's own package; the result comes back under
        // code 101.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101)
    }

    /**
     * Posts {"mobile": number}. A network failure only hides the progress bar, and so does an HTTP
     * error response. The dialog opens only when responseCode is the string "200", result is the
     * string "true" and data is present. A "200" with any other result shows nothing.
     */
    fun doLogin(mono: String) {
        pbMain.visibility = View.VISIBLE
        val jData = JsonObject()

        jData.addProperty("mobile", mono)
        println("jData: $jData")

        // The call object is kept in apiRegister before being queued.
        apiRegister = RetrofitClientSingleton.getInstance(baseUrl).doRegister(jData)
        apiRegister!!.enqueue(object : Callback<RegisterModel> {
            override fun onFailure(call: Call<RegisterModel>, t: Throwable) {
                pbMain.visibility = View.GONE

            }

            override fun onResponse(
                call: Call<RegisterModel>,
                response: Response<RegisterModel>
            ) {
                pbMain.visibility = View.GONE

                if (response.isSuccessful) {
                    // A successful response with an empty body throws at this !!.
                    val resp = response.body()!!

                    val responseCode = resp.responseCode
                    val result = resp.result
                    val responseMsg = resp.responseMsg
                    val dataModel = resp.data


                    if (responseCode == "200") {
                        if (result == "true") {
                            Boast.makeText(this@MainActivity, responseMsg, Toast.LENGTH_SHORT).show()

                            if (dataModel != null) {
                                // These values must be set before showOTPDialog, because the
                                // verify handler and verifyUser read them.
                                userToken = dataModel.userToken.toString()
                                respOtp = dataModel.userOTP.toString()
                                showOTPDialog()
                            }
                        }
                    } else Boast.makeText(this@MainActivity, responseMsg, Toast.LENGTH_SHORT).show()
                }

            }
        })

    }

    /**
     * Posts {"usertoken": userToken}, using the same response checks as doLogin. On success it
     * stores the login flag and token that onCreate reads on the next launch.
     */
    private fun verifyUser() {
        pbMain.visibility = View.VISIBLE
        val jData = JsonObject()

        jData.addProperty("usertoken", userToken)

        apiOTP = RetrofitClientSingleton.getInstance(baseUrl).verifyUser(jData)
        apiOTP!!.enqueue(object : Callback<OTPModel> {
            override fun onFailure(call: Call<OTPModel>, t: Throwable) {
                pbMain.visibility = View.GONE

            }

            override fun onResponse(
                call: Call<OTPModel>,
                response: Response<OTPModel>
            ) {
                pbMain.visibility = View.GONE

                if (response.isSuccessful) {
                    val resp = response.body()!!

                    val responseCode = resp.responseCode
                    val result = resp.result
                    val responseMsg = resp.responseMsg
                    val dataModel = resp.data


                    if (responseCode == "200") {
                        if (result == "true") {
                            pinView.text!!.clear()

                            // The flag and the token are written before the delayed navigation, so
                            // they are saved even if the activity closes before the 3-second delay
                            // ends.
                            SharedPref.setBooleanValue(
                                this@MainActivity,
                                keyIsUserLogin,
                                true
                            )

                            SharedPref.setStringValue(
                                this@MainActivity,
                                keyUserToken,
                                userToken
                            )

                            Boast.makeText(this@MainActivity, responseMsg).show()
                            // After 3000 ms the dialog is dismissed, this activity finishes and
                            // CategoryList starts, leaving nothing behind to return to.
                            Handler(Looper.getMainLooper()).postDelayed({
                                otpDialog.dismiss()
                                finish()
                                val i = Intent(this@MainActivity, CategoryList::class.java)
                                startActivity(i)

                            }, 3000)
                        }
                    } else Boast.makeText(this@MainActivity, responseMsg, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
