/*
 * Hosts a login web page in a WebView and supplies it with a Google account profile and OAuth
 * tokens that are fetched natively. login() either reuses cached data or calls requestData.
 * requestData tries a silent sign-in and falls back to the interactive sign-in screen. A
 * background GetAccessToken thread then adds an access token and returns to the UI thread. There
 * onReceiveData caches the result as JSON in the fragment arguments and injects it into the page.
 * The arguments bundle is the shared state: it holds that JSON and a flag that defers a request
 * made while stopped until the next onStart.
 */
package com.obtevex.android.fragments.screen

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.obtevex.android.R
import com.obtevex.android.fragments.FragmentScreen
import com.obtevex.android.utilities.CustomWebChromeClient
import com.obtevex.android.utilities.CustomWebViewClient
import com.obtevex.android.utilities.SA
import com.obtevex.android.utilities.SC
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.gson.Gson

class HomeFragment: FragmentScreen(), GoogleApiClient.OnConnectionFailedListener
{
    companion object {
        private const val URL = "https://app.webapp.example/login"
        private const val CONFIG_FILE = "config.txt"
        /**
         * Request codes that let onActivityResult tell the interactive sign-in apart from the
         * consent screen raised by GetAccessToken.
         */
        private const val RC_SIGN_IN = 9001
        private const val RC_AUTHORIZE = 9002

        /**
         * Seeds both argument keys so a new fragment starts with no cached data and no pending
         * request.
         */
        fun newInstance(): HomeFragment
        {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putString(ArgsNames.DATA, null)
            args.putBoolean(ArgsNames.REQUEST_DATA_ON_START, false)
            fragment.arguments = args
            return fragment
        }
    }

    // Set only between onStart and onStop; requestData reads it to decide whether to run now or
    // defer.
    private var started = false
    private var webView: WebView? = null
    private var webViewClient: CustomWebViewClient? = null
    private var loadingView: AppCompatImageView? = null
    // Created lazily by makeGoogleApiClient and reused afterwards; onDestroyView resets it, so the
    // next use builds a fresh client.
    private var googleApiClient: GoogleSignInClient? = null

    override fun onStart()
    {
        super.onStart()
        started = true

        val args = requireArguments()
        if(args.getBoolean(ArgsNames.REQUEST_DATA_ON_START))
        {
            // The flag is cleared before requestData runs, so a deferred request fires only once;
            // started is already true, so requestData will not set the flag again.
            args.putBoolean(ArgsNames.REQUEST_DATA_ON_START, false)
            requestData()
        }
    }

    override fun onStop()
    {
        super.onStop()

        started = false
    }

    override fun onDestroyView()
    {
        webView = null
        loadingView = null
        googleApiClient = null
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean
    {
        // Without a WebView the decision goes to the base class; otherwise the page history is
        // walked back, and false is returned at the first page so the caller can handle the press.
        val webView = this.webView ?: return super.onBackPressed()
        if(webView.canGoBack())
        {
            webView.goBack()
            return true
        }
        return false
    }

    override fun createLayout()
    {
        // Inflated without attaching, then swapped in as the wrapper's only child at the end of
        // this method.
        val layout = controller!!.inflater.inflate(R.layout.fragment_screen_home, layout_wrapper, false)
        loadingView = layout.findViewById(R.id.loading)
        Glide.with(controller!!).load(R.drawable.loading_100_matte_white).into(loadingView!!)

        this.webView = layout.findViewById(R.id.web_view)
        this.webViewClient = CustomWebViewClient(controller!!, this.webView!!)
        this.webView!!.webViewClient = this.webViewClient!!
        this.webView!!.webChromeClient = CustomWebChromeClient(this)
        this.webView!!.loadUrl(getUrl())
        // The page stays invisible behind the loading image until loaded() fades it in.
        this.webView!!.alpha = 0f

        val settings = this.webView!!.settings
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)
        settings.domStorageEnabled = true

        //Append App to user agent
        val userAgent = settings.userAgentString
        // The contains check keeps the suffix from being appended more than once.
        if(!userAgent.contains("DrvPassApp"))
        {
            settings.userAgentString = "$userAgent; DrvPassApp Android"
        }

        layout_wrapper!!.removeAllViews()
        layout_wrapper!!.addView(layout)
    }

    override fun onConnectionFailed(connection_result: ConnectionResult)
    {
        SA.alert(controller, "Connection failed. Please check your connection and try again", null)
    }

    // Cached JSON is reused without contacting Google; only an empty cache goes through the
    // sign-in path.
    fun login()
    {
        if(!hasData())
        {
            requestData()
        }
        else
        {
            sendDataToWebView()
        }
    }

    fun logout()
    {
        // The client must exist first because onLogout dereferences it with !!.
        makeGoogleApiClient()
        onLogout()
    }

    fun loaded()
    {
        // Data is re-sent after each page load, so a page that reloads while signed in receives
        // the profile again.
        if(hasData())
        {
            sendDataToWebView()
        }

        this.webView!!.animate().alpha(1f).setDuration(500).setListener(
            object: Animator.AnimatorListener
            {
                override fun onAnimationRepeat(animation: Animator)
                {

                }

                override fun onAnimationEnd(animation: Animator)
                {
                    // loaded() can run on every page load, so a later fade finds the loading view
                    // already removed and returns here.
                    if(loadingView == null) return

                    (loadingView!!.parent as ViewGroup).removeView(loadingView)
                    loadingView = null
                }

                override fun onAnimationCancel(animation: Animator)
                {

                }

                override fun onAnimationStart(animation: Animator)
                {

                }
            }
        ).start()
    }

    /**
     * On logout
     */
    private fun onLogout()
    {
        googleApiClient!!.signOut()
        // Clearing the cache makes hasData false, so the reloaded page receives nothing and the
        // next login() goes back to requestData.
        requireArguments().putString(ArgsNames.DATA, null)
        this.webViewClient!!.clearHistory = true
        webView!!.loadUrl(getUrl())
    }

    /**
     * Send data to web view
     */
    private fun sendDataToWebView()
    {
        // The JSON is spliced straight into the script as a JavaScript object literal, so the
        // page's GoogleApi object must already exist; callers only invoke this after a load or
        // once data arrives. Data that arrives without a view waits for the next loaded page.
        webView?.loadUrl("javascript:GoogleApi.loggedFromNativeMobileApp(${this.getData()});")
    }

    /**
     * Has data
     */
    private fun hasData(): Boolean
    {
        // The null default means a missing key and a stored null both count as no data.
        return requireArguments().getString(ArgsNames.DATA, null) != null
    }

    /**
     * Get data
     */
    private fun getData(): String
    {
        // Callers check hasData first; without data the !! throws.
        return requireArguments().getString(ArgsNames.DATA, null)!!
    }

    /**
     * On receive data
     */
    private fun onReceiveData(data: Data?)
    {
        // A null here comes from any failure inside GetAccessToken other than a recoverable auth
        // error.
        if(data == null)
        {
            SA.alert(controller, "Cannot access your Google's profile. Please try again", null)
            return
        }
        // Gson turns the Data fields into the object literal and by default leaves out null
        // fields, so a Data with only email set becomes {"email":"..."}.
        requireArguments().putString(ArgsNames.DATA, Gson().toJson(data))
        sendDataToWebView()
    }

    /**
     * Get URL
     */
    private fun getUrl(): String
    {
        return URL
    }

    /**
     * Request data
     */
    private fun requestData()
    {
        // Called while stopped, the request is only recorded and is replayed by onStart.
        if(!this.started)
        {
            this.arguments!!.putBoolean(ArgsNames.REQUEST_DATA_ON_START, true)
            return
        }
        makeGoogleApiClient()
        // Passing true lets a failed silent sign-in open the interactive sign-in screen.
        val pending = googleApiClient!!.silentSignIn()
        handleSignInResult(pending, true)
    }

    /**
     * Make google api client
     */
    private fun makeGoogleApiClient()
    {
        if(this.googleApiClient != null) return

        // The scopes requested here match the scope string used for the access token in
        // GetAccessToken.
        val gso = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestId()
            .requestProfile()
            .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
            .requestScopes(
                Scope("profile"),
                Scope("email"),
                Scope("https://www.googleapis.com/auth/drive.file"),
                Scope("https://www.googleapis.com/auth/drive.appdata")
            )
            .build()

        this.googleApiClient = GoogleSignIn.getClient(controller!!, gso)
    }

    /**
     * Handle sign in result
     */
    private fun handleSignInResult(task: Task<GoogleSignInAccount>, try_sign_in: Boolean)
    {
        when
        {
            // A task that has already finished is handled at once; otherwise the same handling
            // runs in a completion listener. Each success starts a GetAccessToken thread.
            task.isComplete ->
            {
                try
                {
                    // getResult rethrows the task's failure as an ApiException, which is caught
                    // below.
                    val account = task.getResult(ApiException::class.java)
                    GetAccessToken(account).start()
                }
                catch(t: ApiException)
                {
                    SC.log("Sign in fail 1: $t LOCAL: ${t.localizedMessage}")

                    if(try_sign_in)
                    {
                        signIn()
                    }
                }
            }

            else ->
            {
                task.addOnCompleteListener { task ->

                    try
                    {
                        val account = task.getResult(ApiException::class.java)
                        GetAccessToken(account).start()
                    }
                    catch(t: ApiException)
                    {
                        SC.log("Sign in fail: $t${t.message}")

                        if(try_sign_in)
                        {
                            signIn()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sign in
     */
    private fun signIn()
    {
        // Launched through the controller activity; the result comes back under RC_SIGN_IN.
        controller!!.startActivityForResult(googleApiClient!!.signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(request_code: Int, result_code: Int, data: Intent?)
    {
        SC.log("Enters on onActivityResult")
        super.onActivityResult(request_code, result_code, data)

        // Other request codes are ignored, and a refused consent (result not OK) ends the flow
        // silently.
        when (request_code) {
            RC_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // The interactive sign-in's result passes false so a second failure ends here
                // instead of looping back into signIn.
                handleSignInResult(task, false)
            }
            // Consent granted: the account is signed in already, so the token is fetched again
            RC_AUTHORIZE -> if(result_code == Activity.RESULT_OK) requestData()
        }
    }

    /**
     * Get access token thread
     */
    private inner class GetAccessToken(private val account: GoogleSignInAccount?): Thread()
    {
        /**
         * Runs off the main thread because GoogleAuthUtil.getToken blocks on network I/O.
         */
        override fun run()
        {
            val data = Data()
            val account = this.account!!
            data.idToken = account.idToken
            data.userId = account.id
            data.email = account.email
            data.name = account.displayName
            if(account.photoUrl != null)
            {
                data.imageURL = account.photoUrl.toString()
            }

            try
            {
                // The scope string is "oauth2:" followed by the space-separated scopes, which
                // yields a token for the same scopes the sign-in requested.
                data.accessToken = GoogleAuthUtil.getToken(
                    controller!!,
                    account.account!!,
                    "oauth2:profile email https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/drive.appdata"
                )

                // onReceiveData touches the WebView, so it is posted to the UI thread.
                controller?.runOnUiThread { onReceiveData(data) }
            }
            catch(e: UserRecoverableAuthException)
            {
                SC.log("RECOVERABLE ERROR")
                // Opens the consent screen; an OK result under RC_AUTHORIZE re-enters requestData.
                controller?.startActivityForResult(e.intent, RC_AUTHORIZE)
            }
            catch(t: Exception)
            {
                SC.log("Further error: $t")
                controller?.runOnUiThread { onReceiveData(null) }
            }
        }
    }

    /**
     * Data
     */
    private class Data
    {
        // These field names become the keys of the JSON object the page receives.
        var idToken: String? = null
        var email: String? = null
        var userId: String? = null
        var name: String? = null
        var accessToken: String? = null
        var imageURL: String? = null
    }

    /**
     * Args names
     */
    private object ArgsNames
    {
        // Keys under which the cached JSON and the deferred-request flag are kept in the arguments
        // bundle.
        const val DATA = "a"
        const val REQUEST_DATA_ON_START = "b"
    }
}
