/*
 * Checks the screen framework through MainActivity and its FragmentScreen. The areas covered are
 * overlay content shown on the screen or in the activity's full-dim containers, dim state across
 * recreation, back handling, LayoutAnimationWrapper's child order and layout, navigation and the
 * keyboard, the permission flow, and AsyncJob. Each test launches a fresh activity. settle
 * advances the main looper by one second of clock time, so fragment transactions, animations and
 * posted results finish before anything is asserted. The screen's dimmer is found as the view
 * tagged "~" inside the screen's root view.
 */
package com.obtevex.android

import android.Manifest
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.obtevex.android.fragments.FragmentScreen
import com.obtevex.android.fragments.screen.HomeFragment
import com.obtevex.android.utilities.SC
import com.obtevex.android.utilities.async.AsyncJob
import com.obtevex.android.views.LayoutAnimationWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch

// Jobs 8 to 11: overlay content, navigation, permissions and background jobs of the screen framework
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private lateinit var launched: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        launched = Device.launch()
        activity = launched.get()
    }

    // Lets transactions, animations and posted results run
    private fun settle() {
        // idleFor also advances the clock, so delayed posts and timed animations complete, which a
        // plain idle would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun screen(): FragmentScreen = activity.fragmentScreen!!

    /**
     * If nothing is tagged "~", this fails at once because the return type is non-null.
     */
    private fun dimmer(): View = (screen().view as ViewGroup).findViewWithTag("~")

    /**
     * Works only for ColorDrawable backgrounds; any other background throws ClassCastException.
     */
    private fun color(view: View?): Int = (view!!.background as ColorDrawable).color

    @Test
    fun showContentDimsTheScreenUntilTheDimmerIsTapped() {
        val overlay = Overlay.tagged("c")
        screen().showContent(overlay)
        settle()
        // showContent puts the content's view straight into the screen's root view and shows the
        // dimmer at alpha 1.
        assertSame(screen().view, overlay.view!!.parent)
        assertEquals(1f, dimmer().alpha)
        // Tapping the dimmer removes the content fragment found by its tag and fades the dimmer
        // back to alpha 0.
        dimmer().performClick()
        settle()
        assertFalse(screen().isAnyContentShown())
        assertNull(activity.supportFragmentManager.findFragmentByTag("c"))
        assertEquals(0f, dimmer().alpha)
    }

    @Test
    fun fullContentGoesToTheFullDimContainersUntilHidden() {
        screen().showContentFull(Overlay.tagged("c"))
        settle()
        // Full content is placed in the activity's full-dim container. Its background has colour 0
        // (fully transparent) yet is at alpha 1, and a tap on it closes the content.
        val background = activity.fullDimBackground!!
        assertSame(activity.findViewById(R.id.full_dim_container), activity.supportFragmentManager.findFragmentByTag("c")!!.view!!.parent)
        assertEquals(0, color(background))
        assertEquals(1f, background.alpha)
        background.performClick()
        settle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("c"))
        assertEquals(0f, background.alpha)

        // With transparency, the content goes to the undismissible container, whose background is
        // BLACK_20. Content tagged b counts as prohibit content, and this test closes it with
        // hideContent.
        screen().showContentFullWithTransparency(Overlay.tagged("b"))
        settle()
        val undismissible = activity.fullDimUndismissibleBackground!!
        assertSame(activity.findViewById(R.id.full_dim_undismissible_container), activity.supportFragmentManager.findFragmentByTag("b")!!.view!!.parent)
        assertEquals(SC.Color.BLACK_20, color(undismissible))
        assertTrue(screen().isAnyProhibitContent())
        screen().hideContent()
        settle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("b"))
        assertEquals(0f, undismissible.alpha)
    }

    @Test
    fun dimStateComesBackWithTheRebuiltView() {
        screen().showContent(Overlay.tagged("c"))
        settle()
        // recreate destroys and rebuilds the activity, so the reference has to be taken again. The
        // dimmer's alpha is restored with the rebuilt view.
        activity = launched.recreate().get()
        assertEquals(1f, dimmer().alpha)
        // Hide and show run with no settle between them, so the state carried through recreation
        // is that of the full-dim content.
        screen().hideContent()
        screen().showContentFullWithTransparency(Overlay.tagged("d"))
        settle()
        activity = launched.recreate().get()
        assertEquals(1f, activity.fullDimBackground!!.alpha)
        assertEquals(SC.Color.BLACK_20, color(activity.fullDimBackground))
    }

    @Test
    fun backClosesOverlayContentFirst() {
        screen().showContent(Overlay.tagged("c"))
        settle()
        // With content open, back closes the content first and doesn't finish the activity.
        activity.onBackPressed()
        settle()
        assertFalse(screen().isAnyContentShown())
        assertNull(activity.supportFragmentManager.findFragmentByTag("c"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun wrapperKeepsTheDimmerLastAndStretchedOverTheContent() {
        val parent = FrameLayout(activity)
        val wrapper = LayoutAnimationWrapper(activity)
        parent.addView(wrapper)
        val dim = View(activity)
        dim.tag = "~"
        // The dimmer is added first and with zero size, yet once the content is added it is the
        // last child.
        wrapper.addView(dim, FrameLayout.LayoutParams(0, 0))
        val content = View(activity)
        wrapper.addView(content, FrameLayout.LayoutParams(100, 50, Gravity.CENTER))
        assertSame(dim, wrapper.getChildAt(1))
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 400, 300)
        // Worked layout: in a 400 by 300 parent, the centred 100 by 50 content sits at left
        // (400-100)/2 = 150 and top (300-50)/2 = 125, so right is 250 and bottom 175. The dimmer
        // takes these same bounds, not its own zero size.
        assertEquals(listOf(150, 125, 250, 175), listOf(dim.left, dim.top, dim.right, dim.bottom))
        // removeAllViews keeps the dimmer, so one child remains. After the dimmer is removed by
        // hand, removeAllViews clears everything.
        wrapper.removeAllViews()
        assertEquals(1, wrapper.childCount)
        wrapper.removeView(dim)
        wrapper.addView(content)
        wrapper.removeAllViews()
        assertEquals(0, wrapper.childCount)
    }

    @Test
    fun navigationMovesBetweenScreens() {
        val manager = activity.supportFragmentManager
        // Redirecting to a home screen leaves the back stack empty, while redirecting to
        // CameraScreen can be undone by popping.
        activity.redirect(HomeFragment.newInstance())
        settle()
        assertEquals(0, manager.backStackEntryCount)
        activity.redirect(CameraScreen.create())
        settle()
        assertTrue(screen() is CameraScreen)
        // popBackStack, clearBackStack and replaceFirstFragment take effect without a settle.
        // replaceFirstFragment swaps the first screen and adds no back-stack entry.
        activity.popBackStack(null)
        assertTrue(screen() is HomeFragment)
        activity.redirect(CameraScreen.create())
        settle()
        activity.clearBackStack()
        assertTrue(screen() is HomeFragment)
        activity.replaceFirstFragment(CameraScreen.create())
        assertTrue(screen() is CameraScreen)
        assertEquals(0, manager.backStackEntryCount)

        val field = EditText(activity)
        activity.screen!!.addView(field)
        settle()
        field.requestFocus()
        // The shadow's current focus is set by hand so that hideKeyboard finds the focused field.
        shadowOf(activity).setCurrentFocus(field)
        val keyboard = activity.getSystemService(InputMethodManager::class.java)
        keyboard.showSoftInput(field, 0)
        activity.hideKeyboard()
        assertFalse(shadowOf(keyboard).isSoftInputVisible)

        val id = activity.nextFragId
        // nextFragId has to keep growing across recreation rather than start over.
        assertTrue(launched.recreate().get().nextFragId > id)
    }

    @Test
    fun missingPermissionsShowLoadingAskThenExplain() {
        // With INTERNET denied before a fresh launch, the screen's root shows only a ProgressBar
        // as its first child, and the permission is requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET)
        val launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = launched.get()
        assertTrue((activity.fragmentScreen!!.view as ViewGroup).getChildAt(0) is ProgressBar)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.INTERNET), asked.requestedPermissions.toList())

        // Two pause and resume cycles still leave exactly one explanation dialog showing.
        launched.pause().resume()
        launched.pause().resume()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.permissions_msg), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
        // The positive button asks for the permissions again, which shows up as a new request
        // object.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        // Once the permission is granted, the next resume builds the home layout with its WebView.
        launched.pause().resume()
        assertNotNull(activity.findViewById<WebView>(R.id.web_view))

        // CameraScreen also needs CAMERA, which is never granted here, so its layout is not built.
        activity.redirect(CameraScreen.create())
        settle()
        assertFalse(activity.fragmentScreen!!.isLayoutBuilt())
        launched.pause().resume()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button of its explanation dialog leads back to the home screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(activity.fragmentScreen is HomeFragment)
    }

    // A job of the tests: its work is given, and it records what reaches the UI thread
    private class Job : AsyncJob<Unit, Unit, String> {
        private val work: () -> String
        val reached = mutableListOf<String>()

        /**
         * Each constructor ties the job to an owner, a screen or the activity, and destroying that
         * owner is what the last test uses to cancel it.
         */
        constructor(screen: FragmentScreen, work: () -> String) : super(screen) { this.work = work }

        constructor(controller: MainController, work: () -> String) : super(controller) { this.work = work }

        override fun runOnBackground(vararg params: Unit): String = work()

        override fun runOnUI(result: String?) {
            // Records whether runOnUI ran on the main looper's thread.
            reached += "$result on main ${Looper.myLooper() == Looper.getMainLooper()}"
        }

        override fun runOnUIError(result: String?) {
            reached += "error"
        }

        override fun runOnUICancelled() {
            reached += "cancelled"
        }
    }

    @Test
    fun jobsRunOnTheSharedExecutorAndReportOnTheUIThread() {
        // One job is tied to each kind of owner. The failing job throws in the background and has
        // to reach runOnUIError instead of runOnUI.
        val done = Job(screen()) { "done" }
        val failed = Job(activity) { throw IllegalStateException("failed") }
        AsyncJob.executeAsyncJob(done)
        AsyncJob.executeAsyncJob(failed)
        assertTrue(Device.idleUntil { done.reached.isNotEmpty() && failed.reached.isNotEmpty() })
        assertEquals(listOf("done on main true"), done.reached)
        assertEquals(listOf("error"), failed.reached)
    }

    @Test
    fun jobsStillRunningAreCancelledWithTheirScreenAndActivity() {
        // The latch keeps both jobs in the background until the activity, and with it its screen,
        // has been destroyed.
        val latch = CountDownLatch(1)
        val ofScreen = Job(screen()) { latch.await(); "late" }
        val ofActivity = Job(activity) { latch.await(); "late" }
        AsyncJob.executeAsyncJob(ofScreen)
        AsyncJob.executeAsyncJob(ofActivity)
        launched.pause().stop().destroy()
        latch.countDown()
        // Both owners were destroyed before the work returned, so each job reports only cancelled.
        assertTrue(Device.idleUntil { ofScreen.reached.isNotEmpty() && ofActivity.reached.isNotEmpty() })
        assertEquals(listOf("cancelled"), ofScreen.reached)
        assertEquals(listOf("cancelled"), ofActivity.reached)
    }
}
