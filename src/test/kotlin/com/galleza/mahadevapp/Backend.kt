package com.galleza.mahadevapp

import android.os.Looper
import com.google.firebase.FirebaseApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MahadevApiServer
import java.io.File

/**
 * Starts the mahadevapi stand-in once, points the JVM's proxy settings at it (so baseUrl's
 * requests reach it), and starts Firebase from the app's resources.
 */
object Backend {

    val server: MahadevApiServer by lazy {
        MahadevApiServer(File("stubs/mahadevapi.json")).also {
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", it.port.toString())
        }
    }

    fun start() {
        server
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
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
