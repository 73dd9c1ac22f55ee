package com.galleza.mahadevapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.galleza.mahadevapp.Utils.NOTIF_ID
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyNewNotif
import com.galleza.mahadevapp.Utils.keyProdItemPosition
import com.galleza.mahadevapp.fragments.CategoryFragment
import com.galleza.mahadevapp.fragments.ProductItemFragment
import com.galleza.mahadevapp.services.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Backend.start()

    /**
     * Reads which drawable resource the bell's image was made from, so that the flag's two icons
     * can be told apart.
     */
    private fun bell(activity: CategoryList) =
        shadowOf(activity.findViewById<ImageView>(R.id.ivCategoryNotification).drawable).createdFromResId

    /**
     * What Firebase's own delivery hands the service: the data, and when shown, a notification title
     * and body. Checks the notification that is posted, or that none is for a data-only message.
     */
    private fun push(sync: String, shown: Boolean = true) {
        val bundle = Bundle()
        if (shown) {
            // gcm.n.e set to 1 marks the Bundle as a notification message, so
            // RemoteMessage.getNotification gives the title and body; without these keys the
            // message is data-only.
            bundle.putString("gcm.n.e", "1")
            bundle.putString("gcm.notification.title", "Title $sync")
            bundle.putString("gcm.notification.body", "Body $sync")
        }
        bundle.putString("com.galleza.mahadevapp.SYNC", sync)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
        // getNotification returns null when nothing was posted under that id, which is what the
        // data-only case expects.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(NOTIF_ID)
        if (!shown) return assertNull(notification)
        assertEquals("Title $sync", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body $sync", notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the posted notification opens MainActivity.
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun bellOpensNotificationsWhichListTitlesAndShowDetails() {
        val activity = Backend.catalogue().get()
        // The flag is set before the screen opens, so the test can see the screen clear it.
        SharedPref.setBooleanValue(app, keyNewNotif, true)
        activity.findViewById<ImageView>(R.id.ivCategoryNotification).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NotificationsScreen::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(NotificationsScreen::class.java, intent).setup().get()
        // The screen fetches nb_notification.php on start, and rows appear once the reply arrives.
        Backend.waitFor { screen.notifAdapter.itemCount > 0 }
        assertFalse(SharedPref.getBooleanValue(app, keyNewNotif, true))
        val rows = Backend.rows(screen.findViewById(R.id.rvNotif))
        // Each row is a bare TextView holding a title; tapping the second one opens a dialog with
        // that notification's description, and its close icon dismisses the dialog.
        assertEquals(listOf("Price update", "Holiday"), rows.map { (it as TextView).text.toString() })

        rows[1].performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("The shop is closed on Sunday.", dialog.findViewById<TextView>(R.id.tvNotifDesc).text.toString())
        dialog.findViewById<ImageView>(R.id.ivNotifClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun bellShowsTheStoredFlagOnResume() {
        val controller = Backend.catalogue()
        assertEquals(R.drawable.ic_notif, bell(controller.get()))
        SharedPref.setBooleanValue(app, keyNewNotif, true)
        // Pausing and resuming makes the activity read the stored flag again and swap the bell's
        // drawable.
        controller.pause().resume()
        assertEquals(R.drawable.ic_notif_new, bell(controller.get()))
    }

    @Test
    fun pushMessagesReloadAndFlag() {
        val activity = Backend.catalogue().get()
        val fragments = activity.supportFragmentManager

        // Emptying the news first lets the wait tell that a data-only SYNC 2 message filled it
        // again.
        activity.tvNewsMsg.text = ""
        push("2", shown = false)
        Backend.waitFor { activity.tvNewsMsg.text.isNotEmpty() }

        val grid = fragments.findFragmentById(R.id.flCategory)
        push("1")
        // Reference inequality shows that the grid fragment was replaced, and the count shows that
        // the old one was removed rather than stacked under the new one.
        Backend.waitFor { fragments.findFragmentById(R.id.flCategory) !== grid }
        assertEquals(1, fragments.fragments.filterIsInstance<CategoryFragment>().size)

        activity.findViewById<GridView>(R.id.gvCategory).performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val products = fragments.findFragmentById(R.id.flCategory) as ProductItemFragment
        // Holding the shown list lets the wait see when SYNC 1 swaps in a new list object;
        // Cement's products come back.
        val shown = products.productAdapter.productData
        push("1")
        Backend.waitFor { products.productAdapter.productData !== shown }
        assertEquals(listOf("OPC 53 Grade", "PPC"), products.productAdapter.productData.map { it.prodName })
        // A stored product position past the four categories: the reload still ends, hiding the
        // progress bar, and the products already shown stay as they were.
        SharedPref.setIntValue(app, keyProdItemPosition, 99)
        push("1")
        Backend.waitFor { activity.pbCategory.visibility == View.GONE }
        assertEquals(listOf("OPC 53 Grade", "PPC"), products.productAdapter.productData.map { it.prodName })

        // SYNC 3 raises the flag and turns the bell to its new-notification icon at once, with no
        // resume.
        push("3")
        assertTrue(SharedPref.getBooleanValue(app, keyNewNotif))
        assertEquals(R.drawable.ic_notif_new, bell(activity))
    }
}
