package com.galleza.mahadevapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.GridView
import androidx.recyclerview.widget.RecyclerView
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyIsUserLogin
import com.galleza.mahadevapp.Utils.keyUserToken
import com.galleza.mahadevapp.receiver.OTPReceiver
import com.google.firebase.FirebaseApp
import com.karumi.dexter.Dexter
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.MahadevApiServer
import stubs.PASSWORD
import java.io.File

/**
 * Starts the mahadevapi stand-in once, points the JVM's HTTPS proxy settings at it and trusts its
 * certificate (so baseUrl's requests reach it), and starts Firebase from the app's resources.
 */
object Backend {

    val server: MahadevApiServer by lazy {
        MahadevApiServer(File("stubs/mahadevapi.json")).also {
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", it.port.toString())
            System.setProperty("javax.net.ssl.trustStore", it.keyStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        }
    }

    fun start() {
        server
        // EventBus, Dexter and the SMS listener are singletons that outlive a test: each test starts
        // them anew, with no subscriber, permission request or listener left from an earlier test.
        for ((type, field) in listOf(EventBus::class.java to "defaultInstance", Dexter::class.java to "instance",
            OTPReceiver::class.java to "mListener")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    /** CategoryList as a signed-in user with this token starts it. */
    fun signedIn(token: String): ActivityController<CategoryList> {
        val app = RuntimeEnvironment.getApplication()
        SharedPref.setBooleanValue(app, keyIsUserLogin, true)
        SharedPref.setStringValue(app, keyUserToken, token)
        return Robolectric.buildActivity(CategoryList::class.java).setup()
    }

    /** A known user's CategoryList once its category grid and news have arrived. */
    fun catalogue(): ActivityController<CategoryList> {
        val controller = signedIn("token-active-user")
        val activity = controller.get()
        waitFor { activity.findViewById<GridView>(R.id.gvCategory) != null && activity.tvNewsMsg.text.isNotEmpty() }
        return controller
    }

    /** The intents that an activity has started since last asked. */
    fun startedBy(activity: Activity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /** The rows a list shows, once it is laid out on a screen of its own. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Runs the main looper until the condition holds, as replies from the stand-in arrive. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
