/*
 * Tracks the one live MainController activity through activity lifecycle callbacks, so that code
 * holding only a Context can reach it. onCreate registers the application as its own callback.
 * onActivityCreated stores any activity that is a MainController, and onActivityDestroyed clears
 * that reference. The companion helpers read this state through the application context. They
 * report the app as running while a controller is stored, and as visible only when that controller
 * is also resumed and its screen fragment has built its layout.
 */
package com.obtevex.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.obtevex.android.fragments.FragmentScreen
import com.obtevex.android.utilities.SC

class MainApplication : Application(), Application.ActivityLifecycleCallbacks {
    var controller: MainController? = null
    override fun onCreate() {
        super.onCreate()
        controller = null
        registerActivityLifecycleCallbacks(this)
        SC.onCreateContext(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is MainController) {
            controller = activity
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Identity check, so destroying an activity other than the stored one leaves the stored
        // reference in place.
        if (controller === activity) {
            controller = null
        }
    }

    val isAppRunning: Boolean
        get() = controller != null

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        fun isAppRunning(context: Context): Boolean {
            return getAppController(context) != null
        }

        fun isAppVisible(context: Context): Boolean {
            val controller = getAppController(context)
            val screen: FragmentScreen? = controller?.fragmentScreen
            return screen != null && controller!!.resumed && screen.isLayoutBuilt()
        }

        fun getAppController(context: Context): MainController? {
            val application = context.applicationContext
            // Returns null when the application context is not a MainApplication.
            return if (application is MainApplication) {
                application.controller
            } else null
        }
    }
}
