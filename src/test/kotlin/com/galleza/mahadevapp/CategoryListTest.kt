package com.galleza.mahadevapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyIsUserLogin
import com.galleza.mahadevapp.Utils.keyUserToken
import com.galleza.mahadevapp.fragments.CategoryFragment
import com.galleza.mahadevapp.fragments.ProductItemFragment
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CategoryListTest {

    /**
     * A getter, so each use reads the current application, which Robolectric makes anew for each
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Backend.start()

    /**
     * Returns the activity right after setup, while its login request may still be pending.
     */
    private fun signedIn(token: String) = Backend.signedIn(token).get()

    /**
     * Returns only once the grid exists and the news text is non-empty.
     */
    private fun loaded() = Backend.catalogue().get()

    private fun gridNames(activity: CategoryList): List<String> {
        val grid = activity.findViewById<GridView>(R.id.gvCategory)
        // Builds each cell afresh through the adapter with no view to reuse, so the names follow
        // the adapter's current, possibly filtered, contents; each cell is cast to TextView, so a
        // cell of another kind fails here.
        return (0 until grid.adapter.count).map { (grid.adapter.getView(it, null, grid) as TextView).text.toString() }
    }

    private fun search(activity: CategoryList, text: String) {
        activity.findViewById<EditText>(R.id.etCategorySearch).setText(text)
        activity.findViewById<Button>(R.id.btnCategorySearch).performClick()
    }

    /**
     * Idling after the click lets anything the click posted to the main looper, such as a fragment
     * change, run before the test looks.
     */
    private fun click(activity: CategoryList, id: Int) {
        activity.findViewById<ImageView>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call removes and returns the next intent started since the last call, so calls pair up
     * with clicks in order; with none queued it returns null.
     */
    private fun started(activity: CategoryList): Intent = shadowOf(activity).nextStartedActivity

    private fun products(activity: CategoryList): List<String> {
        // Lays the product list out on a 1000 by 1000 screen through Backend.rows and joins each
        // row's name and price with a space, as in GI Pipe 1 inch 840.
        return Backend.rows(activity.findViewById(R.id.rvProduct)).map { row ->
            row.findViewById<TextView>(R.id.tvProductName).text.toString() + " " +
                row.findViewById<TextView>(R.id.tvProductPrice).text
        }
    }

    @Test
    fun signedInUserGetsContactValuesNewsAndCategories() {
        val activity = loaded()
        assertEquals("9800000001", activity.cellNo)
        assertEquals("https://shop.example.com/app", activity.shareLink)
        assertEquals("Cement prices steady this week * New stock of TMT bars", activity.tvNewsMsg.text.toString())
        assertEquals(listOf("Cement", "Steel Bars", "Steel Pipes", "Paints"), gridNames(activity))
        // An accepted login leaves the bell enabled; an unknown token leaves it disabled, as the
        // next test checks.
        assertTrue(activity.ivCategoryNotification.isEnabled)
    }

    @Test
    fun unknownTokenShowsLoginMessage() {
        val activity = signedIn("no-such-token")
        // login.php answers an unknown token with code 401 and Invalid user, which the screen
        // shows as a toast.
        Backend.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid user", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.ivCategoryNotification.isEnabled)
    }

    @Test
    fun emptyNewsAndCategoriesShowTheServersMessages() {
        val data = Backend.server.data
        // remove returns the old arrays so that finally can put them back; JsonObject.add replaces
        // an existing key, so restoring overwrites the empty arrays.
        val saved = listOf("news", "categories").associateWith { data.remove(it) }
        try {
            saved.keys.forEach { data.add(it, JsonArray()) }
            signedIn("token-active-user")
            Backend.waitFor { ShadowToast.shownToastCount() == 2 }
            assertTrue(ShadowToast.showedToast("No news found") && ShadowToast.showedToast("No categories found"))
        } finally {
            saved.forEach { (key, value) -> data.add(key, value) }
        }
    }

    @Test
    fun deactivatedUserIsSignedOut() {
        val activity = signedIn("token-deactivated-user")
        Backend.waitFor { activity.isFinishing }
        // The defaults are the opposite of the expected values (true and x), which proves that
        // sign-out wrote false and an empty token rather than leaving the keys unset.
        assertFalse(SharedPref.getBooleanValue(app, keyIsUserLogin, true))
        assertEquals("", SharedPref.getStringValue(app, keyUserToken, "x"))
        // A deactivated user's login reply is Deactivate!, after which the activity finishes and
        // starts MainActivity.
        assertEquals(MainActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun searchNarrowsAndATapOpensTheTappedCategory() {
        val activity = loaded()
        // Matching ignores case: steel keeps Steel Bars and Steel Pipes, pipes keeps only Steel
        // Pipes, and an empty search restores all four.
        search(activity, "steel")
        assertEquals(listOf("Steel Bars", "Steel Pipes"), gridNames(activity))
        search(activity, "pipes")
        assertEquals(listOf("Steel Pipes"), gridNames(activity))
        search(activity, "")
        assertEquals(listOf("Cement", "Steel Bars", "Steel Pipes", "Paints"), gridNames(activity))

        search(activity, "pipes")
        // Position 0 is counted in the filtered grid, so it opens Steel Pipes and not Cement; its
        // one product row reads GI Pipe 1 inch 840.
        activity.findViewById<GridView>(R.id.gvCategory).performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("GI Pipe 1 inch 840"), products(activity))
    }

    @Test
    fun homeAndBackReturnToTheGridAndBackTwiceExits() {
        val activity = loaded()
        val fragments = activity.supportFragmentManager
        // Each pass opens the second category and closes it, once with the home icon and once with
        // back; either way the grid fragment must come back.
        for (close in listOf({ click(activity, R.id.icHomeProduct) }, { activity.onBackPressed() })) {
            activity.findViewById<GridView>(R.id.gvCategory).performItemClick(null, 1, 1)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(fragments.findFragmentById(R.id.flCategory) is ProductItemFragment)
            close()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(fragments.findFragmentById(R.id.flCategory) is CategoryFragment)
        }

        // On the grid, back warns first. Idling 2100 ms lets that first press lapse, so the next
        // press only warns again, and only a press right after it finishes the activity.
        activity.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callShareAndWhatsappIcons() {
        val activity = loaded()
        // Without CALL_PHONE the call icon opens the dialer; once the permission is granted it
        // calls cellNo directly.
        click(activity, R.id.ivCategoryCall)
        assertEquals(Intent.ACTION_DIAL, started(activity).action)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        click(activity, R.id.ivCategoryCall)
        val call = started(activity)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9800000001", call.data.toString())

        click(activity, R.id.ivCategoryShare)
        val chooser = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share icon wraps a text intent carrying shareLink in a chooser, so the link is read
        // from the chooser's EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://shop.example.com/app", share.getStringExtra(Intent.EXTRA_TEXT))

        // Without a com.whatsapp package the icon opens a wa.me web link; once that package is
        // installed it uses the api.whatsapp.com link instead, both with whatsappNo and an empty
        // text.
        click(activity, R.id.ivCategoryWhatsapp)
        assertEquals("https://wa.me/919800000002/?text=", started(activity).data.toString())
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        click(activity, R.id.ivCategoryWhatsapp)
        assertEquals("https://api.whatsapp.com/send?phone=919800000002&text=", started(activity).data.toString())

        // A value that is not a link is refused with a toast, and no share intent is checked.
        activity.shareLink = "not a link"
        click(activity, R.id.ivCategoryShare)
        assertEquals("Share app link is not valid!", ShadowToast.getTextOfLatestToast())
        for ((id, message) in listOf(
            R.id.ivCategoryCall to "Phone number is not available!",
            R.id.ivCategoryShare to "Share option is not available!",
            R.id.ivCategoryWhatsapp to "WhatsApp number is not available!"
        )) {
            // All three values are cleared on each pass, so each icon reaches its own
            // not-available message whatever the others hold.
            activity.cellNo = ""
            activity.shareLink = ""
            activity.whatsappNo = ""
            click(activity, id)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun priceListIconsOpenTheirLinksOrSayWhy() {
        val activity = loaded()
        click(activity, R.id.ivDownloadPrice)
        assertEquals("https://shop.example.com/rates.pdf", started(activity).data.toString())
        click(activity, R.id.ivWhatsappPrice)
        assertEquals("https://wa.me/919800000003", started(activity).data.toString())

        // rates fails the link check, and an empty WhatsApp number gives the no-list message.
        activity.ratePdf = "rates"
        click(activity, R.id.ivDownloadPrice)
        assertEquals("Download link is not valid!", ShadowToast.getTextOfLatestToast())
        activity.rateWhatsappNo = ""
        click(activity, R.id.ivWhatsappPrice)
        assertEquals("No list available!", ShadowToast.getTextOfLatestToast())
    }
}
