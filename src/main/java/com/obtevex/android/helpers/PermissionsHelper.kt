/*
 * Reports whether every permission listed in permissions is granted; when SC.isGTEMarshmallow() is
 * false, or the array is empty as here, it returns true.
 */
package com.obtevex.android.helpers

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.obtevex.android.utilities.SC

object PermissionsHelper {

    val permissions = arrayOf<String>()

    fun arePermissionsAvailable(context: Context?): Boolean {
        if (SC.isGTEMarshmallow()) {
            for (permission in permissions.reversed()) {
                // context!! throws on null, but this line only runs when at least one permission
                // is listed.
                if (ContextCompat.checkSelfPermission(context!!, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }

        return true
    }
}
