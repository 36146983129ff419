// Stand-in for Google Play services sign-in (see README): only what the app calls, on the
// device's own AccountManager accounts and tokens.
package com.google.android.gms.common.api

import com.google.android.gms.common.ConnectionResult

interface GoogleApiClient {
    interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }
}

/**
 * Drops the URI, unlike the Play services Scope, which keeps it.
 */
class Scope(scopeUri: String)

class ApiException(statusCode: Int) : Exception("status $statusCode")
