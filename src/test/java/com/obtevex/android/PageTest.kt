/*
 * Drives the home screen's WebView from the page's side and checks how the app answers. Each test
 * launches a fresh activity. Console messages such as login, logout, loaded and openurl;<url> go
 * to the WebChromeClient, and load errors go to the WebViewClient; the main looper is idled after
 * each. Sign-in runs on accounts added to the device's AccountManager. Activities started for a
 * result are answered by hand, with request code 9001 for the account chooser and 9002 for
 * consent. The profile sent back is read from the javascript: URL loaded last.
 */
package com.obtevex.android

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration

// Jobs 2 to 7: what the page asks for through console messages, and the WebView's own events
@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * Every launch loads this page first. A last loaded URL still equal to it shows that no
     * profile call followed.
     */
    private val login = "https://app.webapp.example/login"
    /**
     * Whether an access token is found depends on a token stored under this exact scope string.
     * addAccount(false) leaves it unset, so consent is needed.
     */
    private val scope = "oauth2:profile email https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/drive.appdata"
    private val account = Account("ada@example.com", "com.google")
    private lateinit var launched: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun launch() {
        launched = Device.launch()
        activity = launched.get()
        webView = activity.findViewById(R.id.web_view)!!
    }

    private fun console(message: String) {
        // The message text is the command. Its source and line are left empty and zero, and the
        // idle lets any posted work run.
        shadowOf(webView).webChromeClient.onConsoleMessage(ConsoleMessage(message, "", 0, ConsoleMessage.MessageLevel.LOG))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The profile is stored as account user data and the ID token under its audience scope. The
     * access token is set only on request, so a test can force the consent step.
     */
    private fun addAccount(accessToken: Boolean) {
        val manager = AccountManager.get(activity)
        val data = Bundle()
        data.putString("id", "42")
        data.putString("displayName", "Ada")
        data.putString("photoUrl", "https://example.com/ada.png")
        manager.addAccountExplicitly(account, null, data)
        manager.setAuthToken(account, "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com", "id-token")
        if (accessToken) manager.setAuthToken(account, scope, "access-token")
    }

    // Hands the started activity's result back, naming the account as the chooser does
    private fun answer(requestCode: Int, data: Intent?) {
        // Throws if nothing was started for a result. The request code check proves the expected
        // step, chooser or consent, is being answered.
        val started = shadowOf(activity).nextStartedActivityForResult!!
        assertEquals(requestCode, started.requestCode)
        // Null data stands for a cancelled chooser, because then no account name reaches the
        // sign-in result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun chosen() = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)

    private fun profileSent(): JsonObject {
        // The profile is not sent at once, so this waits up to about two seconds for any
        // javascript: URL.
        assertTrue(Device.idleUntil { shadowOf(webView).lastLoadedUrl.startsWith("javascript:") })
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url.startsWith("javascript:GoogleApi.loggedFromNativeMobileApp({") && url.endsWith("});"))
        // The JSON object is the text between the first '(' and the last ')'. For example,
        // GoogleApi.loggedFromNativeMobileApp({"name":"Ada"}); gives {"name":"Ada"}.
        return JsonParser.parseString(url.substringAfter("(").substringBeforeLast(")")).asJsonObject
    }

    private fun signInThroughTheChooser() {
        addAccount(true)
        console("login")
        answer(9001, chosen())
        profileSent()
    }

    private fun error(mainFrame: Boolean = true) {
        // WebResourceRequest is an interface, so a dynamic proxy answers getUrl and isForMainFrame
        // and returns null for every other method.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            when (method.name) {
                "getUrl" -> Uri.parse(login)
                "isForMainFrame" -> mainFrame
                else -> null
            }
        } as WebResourceRequest
        val error = object : WebResourceError() {
            // ERROR_HOST_LOOKUP is the code WebView reports when a host name can't be resolved.
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadedFadesThePageIn() {
        val loading = activity.findViewById<android.view.View>(R.id.loading)!!
        console("loaded")
        // One second of looper clock time lets the fade run to its end before alpha and the
        // removal of the loading view are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, webView.alpha)
        assertNull(loading.parent)
        // Nobody is signed in, so loaded sends no profile and the login page stays the last URL.
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun loginSendsTheChosenAccountsProfileToThePage() {
        addAccount(true)
        console("login")
        answer(9001, chosen())
        val profile = profileSent()
        assertEquals("ada@example.com", profile["email"].asString)
        assertEquals("42", profile["userId"].asString)
        assertEquals("Ada", profile["name"].asString)
        assertEquals("https://example.com/ada.png", profile["imageURL"].asString)
        assertEquals("id-token", profile["idToken"].asString)
        assertEquals("access-token", profile["accessToken"].asString)
    }

    @Test
    fun loginWithAnAccountSignedInEarlierNeedsNoChooser() {
        signInThroughTheChooser()
        // Destroying and relaunching drops all in-memory state. Only the sign-in kept in
        // preferences can let this second login skip the chooser.
        launched.pause().stop().destroy()
        launch()
        console("login")
        assertEquals("access-token", profileSent()["accessToken"].asString)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun loginWithoutATokenAsksForConsentThenFetchesItAgain() {
        addAccount(false)
        console("login")
        answer(9001, chosen())
        // The consent activity is not started at once after the chooser's answer, so the test
        // waits for it before answering.
        assertTrue(Device.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null })
        // Storing the token before answering 9002 is what lets the second lookup return
        // granted-token.
        AccountManager.get(activity).setAuthToken(account, scope, "granted-token")
        answer(9002, Intent())
        assertEquals("granted-token", profileSent()["accessToken"].asString)
    }

    @Test
    fun cancelledSignInSendsNoProfile() {
        addAccount(true)
        console("login")
        // With null data there is no account name, so sign-in fails as cancelled and nothing
        // further is started.
        answer(9001, null)
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun loginRequestedBeforeStartRunsAtStartOnce() {
        addAccount(true)
        launched.pause().stop()
        // While the activity is stopped, login is held instead of starting the chooser. The
        // restart below then runs it.
        console("login")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        launched.restart()
        answer(9001, chosen())
        profileSent()
        console("logout")
        // After logout, another stop and restart must not start the held login a second time.
        launched.stop().restart()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun aProfileThatArrivesWithoutItsViewGoesToTheNextPage() {
        signInThroughTheChooser()
        launched.pause().stop().destroy()
        launch()
        val home = activity.fragmentScreen!!
        // No idle follows this message, so the detach below happens before the profile can arrive.
        shadowOf(webView).webChromeClient.onConsoleMessage(ConsoleMessage("login", "", 0, ConsoleMessage.MessageLevel.LOG))
        activity.supportFragmentManager.beginTransaction().detach(home).commitNow()
        // The profile that arrives while the view is detached ends up in the screen's argument
        // "a"; the test waits for it to appear.
        assertTrue(Device.idleUntil { home.requireArguments().getString("a") != null })
        activity.supportFragmentManager.beginTransaction().attach(home).commitNow()
        // Reattaching builds a new view, so the WebView must be looked up again.
        webView = activity.findViewById(R.id.web_view)!!
        console("loaded")
        assertEquals("Ada", profileSent()["name"].asString)
    }

    @Test
    fun aHeldProfileGoesToEachLoadedPage() {
        signInThroughTheChooser()
        // Reloading the login page and reporting it loaded makes the app send the profile it holds
        // to the new page.
        webView.loadUrl(login)
        console("loaded")
        assertEquals("Ada", profileSent()["name"].asString)
    }

    @Test
    fun logoutSignsOutAndReloadsTheLoginPage() {
        signInThroughTheChooser()
        console("logout")
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
        // Here, finishing the reloaded page is what leads to clearHistory.
        shadowOf(webView).webViewClient.onPageFinished(webView, login)
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        console("loaded")
        // After logout, loaded sends no profile, so the login page remains the last URL.
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
        console("login")
        // Signing out means the next login starts the chooser again.
        assertEquals(9001, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun openurlOpensTheLink() {
        console("openurl;https://example.com/help")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/help"), intent.data)
    }

    @Test
    fun connectionErrorShowsOneAlertWhoseRetryReloadsAndExitFinishes() {
        // An error that is not for the main frame shows no alert.
        error(mainFrame = false)
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        error()
        error()
        // Two main-frame errors in a row show only one alert while it is open.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        click(DialogInterface.BUTTON_POSITIVE)
        // Retry reloads the WebView once and leaves the activity running.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(activity.isFinishing)
        error()
        // Once the first alert is answered, a new error shows a second alert.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesThroughWebHistoryThenFinishes() {
        shadowOf(webView).setCanGoBack(true)
        // Back moves through the WebView's history while it can go back, and finishes the activity
        // once it can't.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backIsIgnoredWhileAFragmentTaggedBIsShown() {
        // While content tagged b is shown, back does nothing: the WebView doesn't go back and the
        // content stays.
        activity.fragmentScreen!!.showContentFullWithTransparency(Overlay.tagged("b"))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(0, shadowOf(webView).goBackInvocations)
        assertTrue(activity.fragmentScreen!!.isAnyContentShown())
    }
}
