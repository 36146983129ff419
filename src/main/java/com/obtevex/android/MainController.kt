/*
 * Hosts fragment navigation in one container view, where the current screen is the fragment tagged
 * "a" that fragmentScreen looks up. onCreate inflates the layout, then initFields finds the views
 * and resets state, and onDestroy cancels background jobs and drops the view references. Each
 * added screen gets an id from a counter that is saved and restored with the instance state.
 * redirect pushes a screen onto the back stack only when its class differs from the current one.
 * Back presses go to the current screen first, then to the default activity behaviour.
 */
package com.obtevex.android

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.obtevex.android.fragments.FragmentScreen
import com.obtevex.android.fragments.FragmentWrapper
import com.obtevex.android.utilities.async.AsyncJobManager
import com.obtevex.android.utilities.persistent.AppState

open class MainController : AppCompatActivity() {
    object StateArgsNames {
        /**
         * Key under which the fragment id counter is kept in the saved instance state bundle.
         */
        const val ID_GEN = "?"
    }

    var jobManager: AsyncJobManager? = null
    var container: FrameLayout? = null
    var fullDimUndismissibleBackground: View? = null
    var fullDimBackground: View? = null
    var screen: FrameLayout? = null
    /**
     * True between onResume and onPause, and read by MainApplication.isAppVisible.
     */
    var resumed = false
    var startedWithPermissions = false
    private var fragmentIdGenerator = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.root)
        // Must follow setContentView, since initFields looks up views from that layout.
        initFields()
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Runs after initFields has zeroed the counter, so restored ids are not handed out again:
        // if the bundle holds 3, the next id is 3.
        savedInstanceState?.let { fragmentIdGenerator = it.getInt(StateArgsNames.ID_GEN) }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    /**
     * Returns true only on the first call per instance, and later calls skip the version check;
     * initFields resets the flag.
     */
    fun onAppStartsWithPermissions(): Boolean { //allow to do it only once
        if (startedWithPermissions) return false
        startedWithPermissions = true
        AppState.checkForVersionsUpdate(this)
        return true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        jobManager!!.cancelJobs()

        //prevents memory leaks
        jobManager = null
        container = null
        fullDimUndismissibleBackground = null
        fullDimBackground = null
        screen = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(StateArgsNames.ID_GEN, fragmentIdGenerator)
    }

    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentByTag("b") != null) {
            //ignored while the fragment tagged "b" is shown
            return
        }
        onBackPressedForced()
    }

    fun onBackPressedForced() {
        if (!fragmentScreen!!.dispatchOnBackPressed()) {
            //screen didn't handle backPressed, fall back to the default behaviour
            super.onBackPressed()
        }
    }

    protected open fun initFields() {
        jobManager = AsyncJobManager()
        screen = findViewById(R.id.screen)
        container = screen?.findViewById(R.id.container)
        fullDimBackground = findViewById(R.id.full_dim_background)
        fullDimUndismissibleBackground = findViewById(R.id.full_dim_undismissible_background)
        resumed = false
        startedWithPermissions = false
        fragmentIdGenerator = 0
        // The dim background asks the current screen to hide its content when tapped, so
        // fragmentScreen must exist by then.
        fullDimBackground?.setOnClickListener { fragmentScreen!!.hideContent() }
        // setOnClickListener makes the view clickable, so it is turned off again, and the listener
        // only fires after other code sets isClickable back to true.
        fullDimBackground?.isClickable = false
    }

    protected fun addFirstFragment(frag: FragmentWrapper, animation: Boolean) {
        val id = nextFragId
        // frag must already have an arguments bundle, or the !! throws.
        frag.arguments!!.putInt("!", id)
        val trans = supportFragmentManager.beginTransaction()
        if (animation) trans.setCustomAnimations(R.anim.show_view,
            R.anim.fade_out, R.anim.fade_in, R.anim.show_view_back)
        // No addToBackStack here, so this fragment becomes the root screen that a back press
        // cannot pop.
        trans.replace(R.id.container, frag, "a")
        // The commit runs synchronously, so fragmentScreen finds the new fragment right away, and
        // it is allowed even after state has been saved.
        trans.commitNowAllowingStateLoss()
    }

    fun clearBackStack() {
        // A null name with the inclusive flag pops every back stack entry.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun replaceFirstFragment(frag: FragmentWrapper) {
        clearBackStack()
        addFirstFragment(frag, true)
    }

    fun popBackStack(name: String?) {
        // With flag 0, entries above the named one are popped and it stays; a null name pops only
        // the top entry.
        supportFragmentManager.popBackStackImmediate(name, 0)
    }

    val nextFragId: Int
        get() = fragmentIdGenerator++

    val inflater: LayoutInflater
        get() = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    fun redirect(frag: FragmentScreen) {
        // A screen of the same class as the current one is ignored, so repeating a redirect does
        // not stack duplicates.
        if (fragmentScreen!!.javaClass != frag.javaClass) {
            frag.arguments!!.putInt("!", nextFragId)
            val trans = supportFragmentManager.beginTransaction()
            trans.setCustomAnimations(R.anim.show_view,
                R.anim.fade_out, R.anim.fade_in, R.anim.show_view_back)
            trans.replace(R.id.container, frag, "a")
            trans.addToBackStack(frag.backStackName())
            // The commit is asynchronous, so fragmentScreen still returns the old screen until the
            // transaction runs.
            trans.commitAllowingStateLoss()
        }
    }

    val fragmentScreen: FragmentScreen?
        get() = supportFragmentManager.findFragmentByTag("a") as FragmentScreen?

    fun hideKeyboard() {
        val v = currentFocus
        // Without a focused view there is no window token to hide the keyboard from.
        if (v != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }
}
