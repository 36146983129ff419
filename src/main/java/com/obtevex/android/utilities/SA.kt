/*
 * Builds small shared pieces of UI: a progress spinner sized to its content and centred for a
 * FrameLayout parent, and alert dialogs in the app's AlertDialog style that are shown before they
 * are returned.
 */
package com.obtevex.android.utilities

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.obtevex.android.R

object SA {
    fun getLoadingView(context: Context?): View {
        val view = ProgressBar(context)
        // These are FrameLayout params, so the CENTER gravity only takes effect when the spinner
        // is added to a FrameLayout.
        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        return view
    }

    fun alert(context: Context?, message: String, listener: DialogInterface.OnClickListener?): AlertDialog {
        // A null context throws a NullPointerException here. With a null listener, OK only closes
        // the dialog, as any AlertDialog button does.
        return AlertDialog.Builder(context!!, R.style.AlertDialog).
        setMessage(message).
        setPositiveButton(R.string.ok, listener).
        show()
    }

    // The dialog can't be cancelled, so one of its two buttons always answers it
    fun alert(context: Context, message: String, positive: DialogInterface.OnClickListener,
              negative: DialogInterface.OnClickListener, positive_text: Int, negative_text: Int): AlertDialog {
        return AlertDialog.Builder(context, R.style.AlertDialog).
        setMessage(message).
        setPositiveButton(positive_text, positive).
        setNegativeButton(negative_text, negative).
        setCancelable(false).
        show()
    }
}
