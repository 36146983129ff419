/*
 * Turns the page's console messages into commands for HomeFragment. Each message is split on
 * semicolons, and the first field picks openurl, logout, login or loaded. Any other message is
 * ignored.
 */
package com.obtevex.android.utilities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import com.obtevex.android.fragments.screen.HomeFragment

internal class CustomWebChromeClient(// To receive event from WebView.
        private val fragment_controller: HomeFragment) : WebChromeClient() {

    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        val s = cm.message()
        // For example "openurl;x" gives ["openurl", "x"], so ss[1] is the address to open.
        val ss = s.split(";").toTypedArray()
        when (ss[0]) {
            "openurl" -> try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ss[1]))
                fragment_controller.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No app handles the link's scheme
                SC.log(e)
            }
            "logout" -> fragment_controller.logout()
            "login" -> fragment_controller.login()
            "loaded" -> fragment_controller.loaded()
        }

        // Returning true marks every console message as handled, so none goes on to the default
        // console logging.
        return true
    }
}
