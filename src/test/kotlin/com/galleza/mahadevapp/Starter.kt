/*
 * Prints MainActivity's start screen as text after Backend.start and one idle of the main looper,
 * walking the window's views from the decor view down.
 */
package com.galleza.mahadevapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here: MainActivity run in Robolectric, its host, against the mahadevapi
 * stand-in, printing what its screen shows. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Starter {

    @Test
    fun start() {
        Backend.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("${activity.title}:")
        show(activity.window.decorView, "  ")
    }

    /**
     * A depth-first walk: a hidden view is skipped together with all its children, and the indent
     * stays the same at every depth.
     */
    private fun show(view: View, indent: String) {
        if (!view.isShown) return
        // Views with no id have a non-positive id, so only ids that were set are looked up as
        // resource names.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val state = if (view.isEnabled) "" else " (disabled)"
        when (view) {
            is EditText -> println("$indent[field $id] '${view.text}' hint '${view.hint}'$state")
            is TextView -> if (view.text.isNotEmpty()) println(
                "$indent${if (view.isClickable) "[button] " else ""}${view.text}$state"
            )
            is ImageView -> if (view.isClickable) println("$indent[icon $id]$state")
            is ProgressBar -> println("$indent[progress $id]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }
}
