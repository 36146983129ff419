package com.obtevex.android

import android.Manifest
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The device's part, for the launcher and the tests: the application is the manifest's, INTERNET
 * is granted as an install grants it, and the manifest's launcher activity is brought to resumed.
 */
object Device {
    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // Granted before setup, so the first screen's permission check passes on launch.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // Starting from the launch intent checks the manifest's launcher entry too, not only
        // MainActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(activity, intent).setup()
    }

    // Runs the main looper until the condition holds, for at most about two seconds
    fun idleUntil(condition: () -> Boolean): Boolean {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            // Sleeping between idles gives background threads time to post their results.
            Thread.sleep(10)
        }
        return false
    }
}
