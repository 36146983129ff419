// Stand-in for Google Play services sign-in (see README): only what the app calls, on the
// device's own AccountManager accounts and tokens.
package com.google.android.gms.common

/**
 * Holds no error code, unlike the Play services class.
 */
class ConnectionResult
