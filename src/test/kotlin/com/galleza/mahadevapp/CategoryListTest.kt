package com.galleza.mahadevapp

import android.widget.GridView
import android.widget.TextView
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyIsUserLogin
import com.galleza.mahadevapp.Utils.keyUserToken
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CategoryListTest {

    @Before
    fun setUp() = Backend.start()

    private fun signedIn(token: String): CategoryList {
        val app = RuntimeEnvironment.getApplication()
        SharedPref.setBooleanValue(app, keyIsUserLogin, true)
        SharedPref.setStringValue(app, keyUserToken, token)
        return Robolectric.buildActivity(CategoryList::class.java).setup().get()
    }

    private fun gridNames(activity: CategoryList): List<String> {
        val grid = activity.findViewById<GridView>(R.id.gvCategory)
        return (0 until grid.adapter.count).map { (grid.adapter.getView(it, null, grid) as TextView).text.toString() }
    }

    @Test
    fun signedInUserGetsContactValuesNewsAndCategories() {
        val activity = signedIn("token-active-user")
        Backend.waitFor { activity.findViewById<GridView>(R.id.gvCategory) != null }
        Backend.waitFor { activity.tvNewsMsg.text.isNotEmpty() }
        assertEquals("9800000001", activity.cellNo)
        assertEquals("https://shop.example/app", activity.shareLink)
        assertEquals("Cement prices steady this week * New stock of TMT bars", activity.tvNewsMsg.text.toString())
        assertEquals(listOf("Cement", "Steel Bars", "Steel Pipes", "Paints"), gridNames(activity))
    }

    @Test
    fun unknownTokenShowsLoginMessage() {
        val activity = signedIn("no-such-token")
        Backend.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid user", ShadowToast.getTextOfLatestToast())
        assertEquals(false, activity.ivCategoryNotification.isEnabled)
    }
}
