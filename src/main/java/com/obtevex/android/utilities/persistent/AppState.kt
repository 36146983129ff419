package com.obtevex.android.utilities.persistent

import android.content.Context
import com.obtevex.android.BuildConfig

object AppState {

    // Keys
    private const val PREF_NAME = "obtevex"
    private const val APP_VERSION_CODE = "a"
    private const val ANDROID_SDK_VERSION = "b"


    // Check for updates
    fun checkForVersionsUpdate(context: Context) {
        if (isVersionUpdate(context))
            versionUpdate(context)
    }



    // Function to determine if there is a version update
    private fun isVersionUpdate(context: Context): Boolean {
        // A missing key reads as Int.MIN_VALUE, so a first run with nothing stored counts as an
        // update.
        val version_diff =
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(APP_VERSION_CODE, Int.MIN_VALUE) != BuildConfig.VERSION_CODE

        val android_diff =
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(ANDROID_SDK_VERSION, Int.MIN_VALUE) != android.os.Build.VERSION.SDK_INT

        return version_diff || android_diff
    }



    // Store the current app and Android versions
    private fun finishUpdateVersions(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(APP_VERSION_CODE, BuildConfig.VERSION_CODE)
        editor.putInt(ANDROID_SDK_VERSION, android.os.Build.VERSION.SDK_INT)
        // apply() writes to disk in the background, but later reads in this process see the new
        // values at once.
        editor.apply()
    }


    // Reads the previously stored version, then records the current versions
    private fun versionUpdate(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val previous_version_code = prefs.getInt(APP_VERSION_CODE, Int.MIN_VALUE)
        } catch (e: Exception) { }

        finishUpdateVersions(context)
    }
}
