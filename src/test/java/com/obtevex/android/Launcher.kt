/*
 * Runs as a print-only test with no assertions: it launches the app through Device, waits for the
 * loading image to get a drawable, then prints the screen fragment's class, the URL last loaded,
 * the user agent and whether the image shows.
 */
package com.obtevex.android

import android.webkit.WebView
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app on the Robolectric device and prints what its home screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Device.launch().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)!!
        val loading = activity.findViewById<ImageView>(R.id.loading)!!
        // The wait's result is ignored, so the printout still runs if no drawable arrives within
        // the two seconds.
        Device.idleUntil { loading.drawable != null }
        println("Screen: ${activity.fragmentScreen!!.javaClass.simpleName} in ${activity.javaClass.simpleName}")
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        println("User agent: ${webView.settings.userAgentString}")
        println("Loading image shows: ${loading.isShown && loading.drawable != null}")
    }
}
