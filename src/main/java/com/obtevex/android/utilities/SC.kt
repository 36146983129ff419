package com.obtevex.android.utilities

import android.content.Context
import android.os.Build
import android.util.Log
import com.obtevex.android.utilities.async.AsyncJob

object SC {
    object Color {
        /**
         * ARGB with alpha 0x33, which is 51 of 255: 20% opaque black.
         */
        const val BLACK_20 = 0x33000000
    }

    // Called once when the application is created: sets up the shared executor of background jobs
    fun onCreateContext(context: Context) {
        AsyncJob.alloc()
    }

    fun isGTEMarshmallow(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    fun log(message: Any?) {
        // Every app log line shares this tag, so filter on it.
        Log.d("obtevex", message.toString())
    }
}
