/*
 * Launches the app once and checks, in order, the first page the WebView loads and its settings,
 * the fade starting at alpha 0, the loading image, the values written to the "obtevex"
 * preferences, and how MainApplication tracks the activity through pause, stop and destroy.
 */
package com.obtevex.android

import android.content.Context
import android.os.Build
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 1: start and home screen
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheLoginPageBehindTheLoadingImage() {
        val launched = Device.launch()
        val activity = launched.get()
        val webView = activity.findViewById<WebView>(R.id.web_view)!!
        val loading = activity.findViewById<ImageView>(R.id.loading)!!

        assertEquals("https://app.webapp.example/login", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("; DrvPassApp Android"))
        // At alpha 0 the page stays hidden behind the loading image until loaded fades it in.
        assertEquals(0f, webView.alpha)
        assertTrue(Device.idleUntil { loading.drawable != null })

        val prefs = activity.getSharedPreferences("obtevex", Context.MODE_PRIVATE)
        // Both values are read with a default of 0, so 0 would mean the key was never written.
        assertEquals(20, prefs.getInt("a", 0))
        assertEquals(Build.VERSION.SDK_INT, prefs.getInt("b", 0))

        assertSame(activity, MainApplication.getAppController(webView.context))
        assertTrue(MainApplication.isAppRunning(activity) && MainApplication.isAppVisible(activity))
        // Pausing alone is enough to end visibility. Running is checked only after stop and
        // destroy.
        launched.pause()
        assertFalse(MainApplication.isAppVisible(activity))
        launched.stop().destroy()
        assertFalse(MainApplication.isAppRunning(activity))
    }
}
