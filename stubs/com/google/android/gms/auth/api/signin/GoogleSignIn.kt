// Stand-in for Google Play services sign-in (see README): only what the app calls, on the
// device's own AccountManager accounts and tokens.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

private const val ACCOUNT_TYPE = "com.google"
private const val SIGN_IN_REQUIRED = 4
private const val CANCELLED = 12501

object GoogleSignIn {
    // The last client made, which sign-in results go through
    private var client: GoogleSignInClient? = null

    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        val client = GoogleSignInClient(activity.applicationContext, options)
        this.client = client
        return client
    }

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        return client!!.signIn(data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), CANCELLED)
    }
}

class GoogleSignInOptions private constructor(internal val clientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var clientId = options.clientId

        /**
         * In this stub requestEmail, requestId and requestProfile record nothing, whereas the
         * library's builder adds email, ID and profile to the requested options.
         */
        fun requestEmail() = this

        fun requestId() = this

        fun requestProfile() = this

        fun requestIdToken(clientId: String): Builder {
            this.clientId = clientId
            return this
        }

        /**
         * The scopes are ignored here; the library's builder adds them to the scopes requested at
         * sign-in.
         */
        fun requestScopes(scope: Scope, vararg scopes: Scope) = this

        fun build() = GoogleSignInOptions(clientId)
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    // The signed-in account's name is kept in the app's preferences, as the device keeps it
    private val prefs = context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)

    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf(ACCOUNT_TYPE), null, null, null, null)

    fun silentSignIn(): Task<GoogleSignInAccount> {
        return signIn(prefs.getString("account", null), SIGN_IN_REQUIRED)
    }

    /**
     * This returns nothing, while the library's signOut returns a Task.
     */
    fun signOut() {
        prefs.edit().remove("account").apply()
    }

    internal fun signIn(name: String?, failure: Int): Task<GoogleSignInAccount> {
        val account = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).firstOrNull { it.name == name }
            ?: return Task(null, ApiException(failure))
        prefs.edit().putString("account", account.name).apply()
        return Task(GoogleSignInAccount(context, account, options.clientId), null)
    }
}

class GoogleSignInAccount internal constructor(context: Context, val account: Account, clientId: String?) {
    private val manager = AccountManager.get(context)
    val email: String = account.name
    val id: String? = manager.getUserData(account, "id")
    val displayName: String? = manager.getUserData(account, "displayName")
    val photoUrl: Uri? = manager.getUserData(account, "photoUrl")?.let { Uri.parse(it) }
    val idToken: String? = clientId?.let { manager.peekAuthToken(account, "audience:server:client_id:$it") }
}
