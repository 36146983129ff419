// Stand-in for Google Play services sign-in (see README): only what the app calls, on the
// device's own AccountManager accounts and tokens.
package com.google.android.gms.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent

object GoogleAuthUtil {
    // The account's token for the scope; without one, the consent intent names the account
    fun getToken(context: Context, account: Account, scope: String): String {
        // Only peeks a stored token; the real call can fetch one.
        return AccountManager.get(context).peekAuthToken(account, scope)
            ?: throw UserRecoverableAuthException("Consent needed for $scope",
                Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name))
    }
}

class UserRecoverableAuthException(message: String, val intent: Intent) : Exception(message)
