/*
 * Watches the WebView's page loads. A finished load can clear the back history once. A failing
 * main-frame request shows one retry-or-exit dialog, whose buttons either reload the page or
 * finish the activity. hasAlert keeps later errors from stacking more dialogs until a button is
 * pressed.
 */
package com.obtevex.android.utilities

import android.content.DialogInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obtevex.android.MainActivity
import com.obtevex.android.R

class CustomWebViewClient(private val activity: MainActivity,
                          private val web_view: WebView) : WebViewClient(), DialogInterface.OnClickListener {

    private var loaded = false
    private var hasAlert = false

    /**
     * Set by other code before a load. The next finished page clears history and then resets it,
     * so only that one load wipes the back stack.
     */
    @JvmField
    var clearHistory = false

    override fun onPageFinished(view: WebView, url: String) {
        loaded = true

        if (clearHistory) {
            clearHistory = false
            view.clearHistory()
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        SC.log("-------------2222-------------")
        SC.log(request.url)
        SC.log(error.description)

        // Only the page itself failing is a connection error; a failed image or script is not
        if (hasAlert || !request.isForMainFrame)
            return

        hasAlert = true
        // This object is passed as both listeners to the alert, so either button ends up in
        // onClick, which clears hasAlert again.
        SA.alert(view.context, "There is an error connecting to server. Please, try again", this, this, R.string.retry, R.string.exit)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        hasAlert = false
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> activity.finish()
            DialogInterface.BUTTON_POSITIVE -> web_view.reload()
        }
    }
}
