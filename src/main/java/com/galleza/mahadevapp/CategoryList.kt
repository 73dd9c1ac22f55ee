/*
 * Runs the main category screen. onCreate binds the views and, when a network is available, calls
 * checkLogin, which posts the stored user token. A successful login fills the contact fields used
 * by the call, share and WhatsApp buttons, enables the notification button, and starts getNews and
 * getCategory in parallel. getNews puts the news titles into the ticker text, and getCategory
 * either puts a new CategoryFragment in flCategory or refreshes the ProductItemFragment already
 * there. EventBus messages, received only between onStart and onStop, trigger the same reloads
 * later.
 */
package com.galleza.mahadevapp

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galleza.mahadevapp.Utils.Boast
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyIsUserLogin
import com.galleza.mahadevapp.Utils.keyNewNotif
import com.galleza.mahadevapp.Utils.keyProdItemPosition
import com.galleza.mahadevapp.Utils.keyUserToken
import com.galleza.mahadevapp.Utils.NOTIF_ID
import com.galleza.mahadevapp.fragments.CategoryFragment
import com.galleza.mahadevapp.fragments.ProductItemFragment
import com.galleza.mahadevapp.models.CategoryModel
import com.galleza.mahadevapp.models.LoginModel
import com.galleza.mahadevapp.models.MessageEvent
import com.galleza.mahadevapp.models.NewsModel
import com.galleza.mahadevapp.models.NotificationModel
import com.galleza.mahadevapp.retrofitClient.RetrofitClientSingleton
import com.galleza.mahadevapp.retrofitClient.baseUrl
import com.galleza.mahadevapp.retrofitClient.isNetworkAvailable
import com.google.gson.JsonObject

import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CategoryList : AppCompatActivity() {

    /**
     * The last call of each kind is kept here, and each new request replaces it. onDestroy
     * cancels those still in flight.
     */
    var apiNews: Call<NewsModel>? = null
    var apiCategory: Call<CategoryModel>? = null
    var apiNotification: Call<NotificationModel>? = null
    var apiLogin: Call<LoginModel>? = null
    /**
     * Set by the first back press on an empty back stack and cleared by a runnable 2000 ms later,
     * so only a second press inside that window leaves the screen.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * These five strings are written only from the login response data, so they stay "" until
     * checkLogin succeeds.
     */
    var cellNo = ""
    var whatsappNo = ""
    var rateWhatsappNo = ""
    var ratePdf = ""
    var shareLink = ""
    /**
     * Bound in onCreate, which always runs before onResume and before any click or network
     * callback that reads them.
     */
    lateinit var pbCategory: ProgressBar
    lateinit var tvNewsMsg: TextView
    lateinit var ivCategoryNotification: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        ivCategoryNotification = findViewById(R.id.ivCategoryNotification)
        val ivCategoryCall = findViewById<ImageView>(R.id.ivCategoryCall)
        val ivCategoryShare = findViewById<ImageView>(R.id.ivCategoryShare)
        val ivCategoryWhatsapp = findViewById<ImageView>(R.id.ivCategoryWhatsapp)
        pbCategory = findViewById(R.id.pbCategory)
        // Stays disabled until a login reply that is not a deactivation turns it on.
        ivCategoryNotification.isEnabled = false
        ivCategoryNotification.setOnClickListener {
            startActivity(Intent(this, NotificationsScreen::class.java))
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left)
        }
        tvNewsMsg = findViewById(R.id.tvNewsMsg)
        // A TextView scrolls as a marquee only while selected, if its layout sets that ellipsize
        // mode.
        tvNewsMsg.isSelected = true
        ivCategoryCall.setOnClickListener {
            // cellNo is empty until checkLogin fills it. Without the call permission the dialer
            // opens with the number instead.
            if (cellNo.isNotEmpty()) {
                val callAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED
                // For cellNo "12345" the URI is "tel:12345". ACTION_CALL places the call at once,
                // while ACTION_DIAL only fills in the dialer.
                val mIntent = Intent(if (callAllowed) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:$cellNo"))
                startActivity(mIntent)
            } else {
                Boast.makeText(this, "Phone number is not available!").show()
            }
        }

        val pattern =
            Pattern.compile("((http|https)://)(www.)?[a-zA-Z0-9@:%._\\+~#?&//=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%._\\+~#?&//=]*)")
        ivCategoryShare.setOnClickListener {
            if (shareLink.isNotEmpty()) {
                if (pattern.matcher(shareLink).matches()) {
                    val share = Intent(Intent.ACTION_SEND)
                    share.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                    share.putExtra(Intent.EXTRA_TEXT, shareLink)
                    share.type = "text/plain"
                    startActivity(Intent.createChooser(share, getString(R.string.label_share_using)))
                } else
                    Boast.makeText(this, "Share app link is not valid!").show()
            } else {
                Boast.makeText(this, "Share option is not available!").show()
            }
        }

        ivCategoryWhatsapp.setOnClickListener {
            if (whatsappNo.isNotEmpty()) {
                // Looks up the app by its package name. This decides which of the two link forms
                // below is opened.
                val isWAInstalled: Boolean = whatsappInstalledOrNot("com.whatsapp")
                if (isWAInstalled) {
                    try {
                        val sendIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://api.whatsapp.com/send?phone=$whatsappNo&text=")
                        )
                        // If no activity can handle the link, the exception is caught and the
                        // click has no visible effect.
                        startActivity(sendIntent)
                    } catch (ex: Exception) {
                    }
                } else {
                    try {
                        Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show()
                        // Even without the app installed, the wa.me link is still opened, so any
                        // app that handles https links, such as a browser, can take it. If that
                        // fails too, the exception message is shown.
                        val sendIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://wa.me/$whatsappNo/?text=")
                        )
                        startActivity(sendIntent)
                    } catch (ex: Exception) {
                        Toast.makeText(this, ex.message, Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Boast.makeText(this, "WhatsApp number is not available!").show()
            }
        }
        // checkLogin is the only path that fills the contact fields and starts the first news and
        // category loads.
        if (isNetworkAvailable(this))
            checkLogin()
        else
            Boast.makeText(this, R.string.no_conn).show()
    }

    override fun onResume() {
        // Runs on every return to the screen, for example back from NotificationsScreen, so the
        // bell icon follows the keyNewNotif flag stored in shared preferences.
        if (SharedPref.getBooleanValue(this, keyNewNotif, false))
            ivCategoryNotification.setImageResource(R.drawable.ic_notif_new)
        else
            ivCategoryNotification.setImageResource(R.drawable.ic_notif)
        super.onResume()
    }

    /**
     * FLAG_NO_CREATE makes getActivity return null instead of creating a PendingIntent. The result
     * is therefore true only when one already exists with request code NOTIF_ID and an equal
     * intent for this activity.
     */
    private fun isNotificationVisible(): Boolean {
        val notificationIntent = Intent(this, CategoryList::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            NOTIF_ID, notificationIntent,
            PendingIntent.FLAG_NO_CREATE
        )
        return pendingIntent != null
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent. The returned info is
     * discarded, because only whether the lookup throws matters.
     */
    fun whatsappInstalledOrNot(appPackageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun onBackPressed() {
        // With fragments on the back stack, one entry is popped instead. Example: a press at 0 s
        // shows the toast, and a press at 1.5 s exits. If the second press comes at 2.5 s, the
        // flag is already reset, so it only shows the toast again.
        if (supportFragmentManager.backStackEntryCount == 0) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed()
                return
            }

            this.doubleBackToExitPressedOnce = true
            Toast.makeText(
                this@CategoryList,
                "Please click BACK again to exit",
                Toast.LENGTH_SHORT
            ).show()

            // A Handler built without a looper uses the calling thread's looper, which is the main
            // thread here.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    fun getNews() {
        // All four requests share pbCategory, so whichever one finishes first hides it.
        pbCategory.visibility = View.VISIBLE
        val myApi = RetrofitClientSingleton.getInstance(baseUrl).getNews()
        apiNews = myApi
        myApi.enqueue(object : Callback<NewsModel?> {
            override fun onFailure(call: Call<NewsModel?>, t: Throwable) {
                pbCategory.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<NewsModel?>,
                response: Response<NewsModel?>
            ) {
                pbCategory.visibility = View.GONE
                // A non-2xx HTTP status changes nothing. Past that, the body's own responseCode
                // string is checked separately.
                if (response.isSuccessful) {
                    val model: NewsModel = response.body()!!
                    val responseCode = model.responseCode
                    val result = model.result
                    val msg = model.responseMsg
                    val data = model.data
                    if (responseCode == "200") {
                        if (result == "true") {
                            if (!data.isNullOrEmpty()) {
                                // Titles are joined with " * " between them. Titles A, B and C
                                // give "A * B * C", and a single title A gives just "A".
                                val sb = StringBuilder()
                                var i = 0
                                for (bean in data) {
                                    sb.append(bean.newsTitle)
                                    if (data.size != 1)
                                        if (i != data.size - 1)
                                            sb.append(" * ")
                                    i++
                                }
                                // With result not "true" or with empty data, the ticker keeps its
                                // previous text.
                                tvNewsMsg.text = sb.toString()
                            }
                        }
                    } else {
                        Boast.makeText(this@CategoryList, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    fun getCategory() {
        pbCategory.visibility = View.VISIBLE
        val myApi = RetrofitClientSingleton.getInstance(baseUrl).getCategory()
        apiCategory = myApi
        myApi.enqueue(object : Callback<CategoryModel?> {
            override fun onFailure(call: Call<CategoryModel?>, t: Throwable) {
                pbCategory.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<CategoryModel?>,
                response: Response<CategoryModel?>
            ) {
                pbCategory.visibility = View.GONE
                if (response.isSuccessful) {
                    val model: CategoryModel = response.body()!!
                    val responseCode = model.responseCode
                    val result = model.result
                    val msg = model.responseMsg
                    val data = model.data
                    if (responseCode == "200") {
                        if (result == "true") {
                            if (!data.isNullOrEmpty()) {
                                val fManager = supportFragmentManager
                                val fTransaction = fManager.beginTransaction()
                                // An empty back stack means the category list itself is showing,
                                // so a new CategoryFragment replaces it. Otherwise the fragment in
                                // flCategory is cast to ProductItemFragment, and only its product
                                // list is refreshed from the category at the stored position.
                                if (supportFragmentManager.backStackEntryCount == 0) {
                                    // A fresh fragment is given the whole category list before the
                                    // transaction commits.
                                    val fragment = CategoryFragment()
                                    fragment.setCatData(data)
                                    fTransaction.replace(R.id.flCategory, fragment)
                                    fTransaction.commit()
                                } else {
                                    // Index into data of the category whose products are on
                                    // screen, read from shared preferences, with -1 when nothing
                                    // is stored. With no such category in the new list, or no
                                    // products in it, the list on screen stays as it is.
                                    val prodItemPosition = SharedPref.getIntValue(
                                        this@CategoryList,
                                        keyProdItemPosition,
                                        -1
                                    )
                                    // The code relies on any back-stack entry leaving a
                                    // ProductItemFragment in flCategory, because another fragment
                                    // type there would make the cast throw.
                                    val prodItemFragment = fManager
                                        .findFragmentById(R.id.flCategory) as ProductItemFragment
                                    // getOrNull returns null for -1 or any out-of-range index. For
                                    // example, with a stored position of 2 and five categories,
                                    // the products of data[2] are passed.
                                    data.getOrNull(prodItemPosition)?.allProducts?.let {
                                        prodItemFragment.setProductData(it, true)
                                    }
                                }
                            }
                        }
                    } else {
                        Boast.makeText(this@CategoryList, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }


    /**
     * The reply affects the screen only when responseCode is not "200", and then responseMsg is
     * shown.
     */
    fun getNotifications() {
        pbCategory.visibility = View.VISIBLE
        val myApi =
            RetrofitClientSingleton.getInstance(
                baseUrl
            ).getNotification()
        apiNotification = myApi
        myApi.enqueue(object : Callback<NotificationModel?> {
            override fun onFailure(
                call: Call<NotificationModel?>,
                t: Throwable
            ) {
                pbCategory.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<NotificationModel?>,
                response: Response<NotificationModel?>
            ) {
                pbCategory.visibility = View.GONE

                if (response.isSuccessful) {
                    val model: NotificationModel = response.body()!!
                    val responseCode = model.responseCode
                    val result = model.result
                    val msg = model.responseMsg
                    val data = model.data
                    if (responseCode == "200") {
                        if (result == "true") {
                            if (!data.isNullOrEmpty()) {

                            }
                        }
                    } else {
                        Boast.makeText(this@CategoryList, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    fun checkLogin() {
        pbCategory.visibility = View.VISIBLE
        val jData = JsonObject()
        // Sends {"usertoken": token}. When nothing is stored, the token falls back to "".
        jData.addProperty("usertoken", SharedPref.getStringValue(this, keyUserToken, ""))
        val myApi = RetrofitClientSingleton.getInstance(baseUrl).login(jData)
        apiLogin = myApi
        myApi.enqueue(object : Callback<LoginModel?> {
            override fun onFailure(call: Call<LoginModel?>, t: Throwable) {
                pbCategory.visibility = View.GONE
            }

            override fun onResponse(call: Call<LoginModel?>, response: Response<LoginModel?>) {

                pbCategory.visibility = View.GONE

                if (response.isSuccessful) {
                    val model: LoginModel = response.body()!!
                    val responseCode = model.responseCode
                    val result = model.result
                    val msg = model.responseMsg
                    val data = model.data
                    if (responseCode == "200") {
                        if (result == "true") {

                            // On deactivation the login flag and token are cleared before
                            // MainActivity starts. A later checkLogin would then send an empty
                            // token. finish() only marks this activity for closing, so the
                            // following startActivity still runs.
                            if (msg == "Deactivate!") {
                                finish()
                                SharedPref.setBooleanValue(
                                    this@CategoryList,
                                    keyIsUserLogin, false
                                )
                                SharedPref.setStringValue(
                                    this@CategoryList,
                                    keyUserToken, ""
                                )
                                val i = Intent(this@CategoryList, MainActivity::class.java)
                                startActivity(i)
                            } else {
                                // A null field is stored as empty, so its button says it is not
                                // available.
                                if (data != null) {
                                    cellNo = data.callNo ?: ""
                                    whatsappNo = data.whatsappNo ?: ""
                                    rateWhatsappNo = data.rateWhatsappNo ?: ""
                                    ratePdf = data.ratePdf ?: ""
                                    shareLink = data.shareLink ?: ""
                                }
                                // Notifications are reachable only after a login that is not a
                                // deactivation.
                                ivCategoryNotification.isEnabled = true
                                // Each fetch checks the network on its own, so with no connection
                                // the toast can appear twice.
                                if (isNetworkAvailable(this@CategoryList))
                                    getNews()
                                else
                                    Boast.makeText(this@CategoryList, R.string.no_conn).show()
                                if (isNetworkAvailable(this@CategoryList))
                                    getCategory()
                                else
                                    Boast.makeText(this@CategoryList, R.string.no_conn).show()
                            }
                        }
                    } else {
                        Boast.makeText(this@CategoryList, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Pairing with onStop gives each register exactly one matching unregister. EventBus throws
        // if the same subscriber registers twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Retrofit reports a cancelled enqueued call through onFailure, and here that only hides
        // pbCategory. Cancelling a call that has already finished has no effect.
        listOf(apiNews, apiCategory, apiNotification, apiLogin).forEach { it?.cancel() }
        super.onDestroy()
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so the handler may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // "1" reloads the categories, "2" reloads the news and "3" rereads the bell icon flag. Any
        // other message is ignored.
        if (event.message == "1") {
            Boast.makeText(this, event.message)
            when {
                isNetworkAvailable(this) -> getCategory()
                else -> Boast.makeText(this, R.string.no_conn).show()
            }
        } else if (event.message == "3") {
            if (SharedPref.getBooleanValue(this, keyNewNotif, false))
                ivCategoryNotification.setImageResource(R.drawable.ic_notif_new)
            else
                ivCategoryNotification.setImageResource(R.drawable.ic_notif)
        } else if (event.message == "2") {
            when {
                isNetworkAvailable(this) -> getNews()
                else -> Boast.makeText(this, R.string.no_conn).show()
            }
        }
    }
}
