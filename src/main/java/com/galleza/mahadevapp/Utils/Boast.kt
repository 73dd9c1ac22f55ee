package com.galleza.mahadevapp.Utils

import android.content.Context
import android.widget.Toast

/**
 * A toast of the given text, made and shown as Toast's own are.
 */
class Boast private constructor(private val toast: Toast) {

    fun show() {
        toast.show()
    }

    companion object {
        fun makeText(context: Context, text: CharSequence?, duration: Int = Toast.LENGTH_SHORT): Boast {
            return Boast(Toast.makeText(context, text, duration))
        }

        fun makeText(context: Context, resId: Int): Boast {
            return Boast(Toast.makeText(context, resId, Toast.LENGTH_SHORT))
        }
    }
}
