package com.galleza.mahadevapp.Utils

import android.content.Context
import android.content.SharedPreferences

object SharedPref {

    private fun getSharedPreferences(context: Context): SharedPreferences {
        // Every value lives in one private file named after the package, so all keys share one
        // namespace and clear() removes them all.
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    //to save string data
    fun setStringValue(context: Context, key: String, newValue: String?) {
        val editor = getSharedPreferences(context).edit()
        editor.putString(key, newValue)
        // apply() updates memory at once and writes to disk in the background, so a read straight
        // after sees the new value.
        editor.apply()
    }

    //to save integer data
    fun setIntValue(context: Context, key: String, newValue: Int) {
        val editor = getSharedPreferences(context).edit()
        editor.putInt(key, newValue)
        editor.apply()
    }

    //to save boolean data
    fun setBooleanValue(context: Context, key: String, newValue: Boolean) {
        val editor = getSharedPreferences(context).edit()
        editor.putBoolean(key, newValue)
        editor.apply()
    }

    //method to get string value
    fun getStringValue(context: Context, key: String, default: String = ""): String? {
        return getSharedPreferences(context).getString(key, default)
    }

    //method to get int value
    fun getIntValue(context: Context, key: String, defaultValue: Int = 0): Int {
        return getSharedPreferences(context).getInt(key, defaultValue)
    }

    //method to get boolean value
    fun getBooleanValue(context: Context, key: String, defaultValue: Boolean = false): Boolean {
        return getSharedPreferences(context).getBoolean(key, defaultValue)
    }

    //to clear all saved data
    fun clear(context: Context) {
        val editor = getSharedPreferences(context).edit()
        editor.clear()
        editor.apply()
    }
}
