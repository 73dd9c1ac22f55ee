package com.galleza.mahadevapp

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsNumberFieldAndRegister() {
        Backend.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.findViewById<EditText>(R.id.etRegMoNo).isShown)
        assertEquals("Register", activity.findViewById<Button>(R.id.btnRegister).text.toString())
    }
}
