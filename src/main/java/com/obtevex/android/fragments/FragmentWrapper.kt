/*
 * Base fragment that builds a LayoutAnimationWrapper root holding a click-to-dismiss dimmer, and
 * shows one child fragment at a time over the screen. The active child's tag and the dim flag live
 * in the arguments bundle, so they survive view recreation; content counts as shown whenever the
 * stored tag differs from the fragment's own tag(). onCreateView builds the wrapper, initialises
 * the arguments and adds the dimmer. Each onResume checks permissions and then either shows a
 * loading view or calls createLayout once. showContent adds a child to the back stack and dims,
 * navigateBack removes it, resets the tag and undims, and dispatchOnBackPressed walks down the
 * chain of active children.
 */
package com.obtevex.android.fragments

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.obtevex.android.MainActivity
import com.obtevex.android.R
import com.obtevex.android.helpers.PermissionsHelper
import com.obtevex.android.utilities.SA
import com.obtevex.android.utilities.SC
import com.obtevex.android.utilities.async.AsyncJobManager
import com.obtevex.android.views.LayoutAnimationWrapper
import java.util.LinkedList

abstract class FragmentWrapper() : Fragment(), DialogInterface.OnClickListener {
    /**
     * Open so that subclasses can extend it with their own argument keys.
     */
    open class ArgsNames {
        companion object {
            const val ID = "!"
            const val DIM = "~"
            const val ACTIVE_FRAGMENT_TAG = "@"
        }
    }

    /**
     * UNINIT means nothing is built, INIT means the loading view is shown, and CREATED means
     * createLayout has run; onResume checks it so neither is rebuilt twice.
     */
    private object LayoutState {
        const val UNINIT = 0
        const val INIT = 1
        const val CREATED = 2
    }

    @JvmField
    var controller: MainActivity? = null
    var job_manager: AsyncJobManager? = null
    private var dimmer: View? = null

    /**
     * The first resume passes true and requests permissions directly; later resumes show the
     * explanation dialog instead.
     */
    private var num_of_resumes = 0
    private var layout_state = LayoutState.UNINIT

    protected var destroyed_view = false
    @JvmField
    protected var layout_wrapper: LayoutAnimationWrapper? = null
    var alert_dialog: AlertDialog? = null

    protected var has_permissions = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host activity is not a MainActivity.
        controller = context as MainActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays true until onCreateView runs, so createLayoutSignal does nothing before a view
        // exists.
        destroyed_view = true
        num_of_resumes = 0
        layout_state = LayoutState.UNINIT
    }

    /**
     * initDimView needs the wrapper and the initialised arguments, so it runs after the overload.
     * The state is reset so that the next onResume builds the layout again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        onCreateView(savedInstanceState)
        initDimView(layout_wrapper)
        layout_state = LayoutState.UNINIT
        return layout_wrapper
    }

    /**
     * The generated id lets showContent(frag) use the wrapper itself as the container.
     * initArguments dereferences arguments, so every fragment must be created with a Bundle.
     */
    @JvmOverloads
    fun onCreateView(savedInstanceState: Bundle?, layout_wrapper_: LayoutAnimationWrapper? = LayoutAnimationWrapper(controller!!), lp: FrameLayout.LayoutParams? = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) {
        job_manager = AsyncJobManager()

        destroyed_view = false
        alert_dialog = null

        layout_wrapper = layout_wrapper_
        layout_wrapper!!.layoutParams = lp
        layout_wrapper!!.id = View.generateViewId()

        initArguments()
    }

    override fun onDestroyView() {
        // Pending jobs are cancelled before the manager is dropped, so they cannot act on a
        // destroyed view.
        job_manager!!.cancelJobs()
        job_manager = null
        destroyed_view = true
        layout_wrapper = null
        layout_state = LayoutState.UNINIT

        if (alert_dialog != null) {
            alert_dialog!!.dismiss()
            alert_dialog = null
        }

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Post-increment: the first resume sees 0 and passes true, and every later resume passes
        // false.
        checkForPermissions(num_of_resumes++ == 0)

        // Without permissions the loading view is shown once. With permissions the controller is
        // told, then createLayout runs once per view.
        if (!has_permissions) {
            if (layout_state != LayoutState.INIT) {
                initLayout()
                layout_state = LayoutState.INIT
            }
        }
        else {
            controller!!.onAppStartsWithPermissions()
            onResumeWithPermissions()

            if (layout_state != LayoutState.CREATED) {
                createLayout()
                layout_state = LayoutState.CREATED
            }
        }
    }

    override fun onDetach() {
        controller = null
        super.onDetach()
    }

    /**
     * When no tag is stored, the active tag defaults to this fragment's own tag(), which means no
     * content is shown.
     */
    protected open fun initArguments() {
        arguments!!.apply {
            putBoolean(ArgsNames.DIM, getBoolean(ArgsNames.DIM, false))
            putString(ArgsNames.ACTIVE_FRAGMENT_TAG, getString(ArgsNames.ACTIVE_FRAGMENT_TAG, tag()))
        }
    }

    fun onResumeWithPermissions() {

    }

    open fun tag() : String {
        return ""
    }

    open fun onBackPressed() : Boolean {
        return false
    }

    /**
     * The order is: the active child handles the press first (recursively), and if it declines,
     * this fragment's content is hidden; then the fragment's own onBackPressed runs; then the back
     * stack is popped. It returns false only when none of these handles the press.
     */
    fun dispatchOnBackPressed() : Boolean {
        val manager = fragmentManager()

        if (isAnyContentShown()) {
            val child_frag = manager!!.findFragmentByTag(arguments!!.getString(ArgsNames.ACTIVE_FRAGMENT_TAG)) as FragmentWrapper
            if (!child_frag.dispatchOnBackPressed()) {
                hideContent()
            }
            return true
        }
        else if (onBackPressed()) {
            return true
        }
        else if (manager!!.backStackEntryCount != 0) {
            navigateBack()
            return true
        }

        return false
    }

    /**
     * Uses the wrapper's own id as the container, then fades in the base dimmer.
     */
    fun showContent(frag: FragmentWrapper) {
        showContent(frag, layout_wrapper!!.id)
        dim()
    }

    /**
     * Any content already shown is hidden first, so at most one child is active. The child gets a
     * fresh ID from the controller, and it is added to the back stack under its tag so that
     * navigateBack can pop it.
     */
    protected open fun showContent(frag: FragmentWrapper, container: Int) {
        if (tag() != arguments!!.getString(ArgsNames.ACTIVE_FRAGMENT_TAG)) {
            hideContent()
        }

        arguments!!.putString(ArgsNames.ACTIVE_FRAGMENT_TAG, frag.tag())
        frag.arguments!!.putInt(ArgsNames.ID, controller!!.nextFragId)

        val manager = fragmentManager()
        val transaction = manager!!.beginTransaction()
        transaction.setCustomAnimations(R.anim.show_content, R.anim.hide_content, R.anim.show_content, R.anim.hide_content)
        transaction.add(container, frag, frag.tag())
        transaction.addToBackStack(frag.tag())
        transaction.commitAllowingStateLoss()
    }

    open fun hideContent() {
        if (isAnyContentShown()) {
            navigateBack()
        }
    }

    /**
     * When the activity is not resumed, the active child is removed by tag with a commit that
     * allows state loss, instead of popping the stack. Either way, the active tag then points back
     * to this fragment and the dimmer fades out.
     */
    private fun navigateBack() {
        val manager = fragmentManager()
        if (controller!!.resumed) {
            manager!!.popBackStack()
        }
        else {
            val transaction = manager!!.beginTransaction()
            val display_frag = manager.findFragmentByTag(arguments!!.getString(ArgsNames.ACTIVE_FRAGMENT_TAG))!!
            transaction.remove(display_frag)
            transaction.commitAllowingStateLoss()
        }
        arguments!!.putString(ArgsNames.ACTIVE_FRAGMENT_TAG, tag())
        undim()
    }

    /**
     * After showContent(frag), the stored tag is frag.tag(), so this returns true unless frag
     * shares this fragment's tag.
     */
    fun isAnyContentShown() : Boolean {
        return tag() != arguments!!.getString(ArgsNames.ACTIVE_FRAGMENT_TAG)
    }

    fun dim() {
        dimmer!!.isClickable = true
        dimmer!!.animate().alpha(1.0f).start()
        // The flag lets initDimView restore the dimmer after the view is recreated.
        arguments!!.putBoolean(ArgsNames.DIM, true)
    }

    fun undim() {
        dimmer!!.isClickable = false
        dimmer!!.animate().alpha(0.0f).start()
        arguments!!.putBoolean(ArgsNames.DIM, false)
    }

    fun isLayoutBuilt() : Boolean {
        return layout_state == LayoutState.CREATED
    }

    // Screens live in the activity's manager, inner content in the child manager
    fun fragmentManager() : FragmentManager? {
        return if (this is FragmentScreen) { fragmentManager } else childFragmentManager
    }

    /**
     * The positive button asks for permissions again; the negative button sends a back press to
     * the activity.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                checkForPermissions(true)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                controller!!.onBackPressed()
            }
        }
    }

    protected fun checkForPermissions(request: Boolean) {
        // Runtime checks happen only on Marshmallow or later; older versions count as granted.
        if (SC.isGTEMarshmallow()) {
            var permissions_denied: LinkedList<String>? = null
            var permissions_granted = 0

            // Counts grants across both this fragment's list and PermissionsHelper.permissions.
            // For example, one own and two helper permissions need three grants, so two grants
            // leave has_permissions false. The denied list is non-null whenever any grant is
            // missing.
            for (i in (0 until permissions.size).reversed()) {
                if (ContextCompat.checkSelfPermission(controller!!, permissions[i]) == PackageManager.PERMISSION_GRANTED) {
                    permissions_granted++
                }
                else {
                    if (permissions_denied == null) {
                        permissions_denied = LinkedList()
                    }
                    permissions_denied.add(permissions[i])
                }
            }

            for (i in (0 until PermissionsHelper.permissions.size).reversed()) {
                if (ContextCompat.checkSelfPermission(controller!!, PermissionsHelper.permissions[i]) == PackageManager.PERMISSION_GRANTED) {
                    permissions_granted++
                }
                else {
                    if (permissions_denied == null) {
                        permissions_denied = LinkedList()
                    }
                    permissions_denied.add(PermissionsHelper.permissions[i])
                }
            }

            has_permissions = (permissions_granted == (permissions.size + PermissionsHelper.permissions.size))

            if (!has_permissions) {
                if (request) {
                    // Every slot gets filled from the denied list, so the array holds no nulls
                    // when it is cast.
                    val permissions_strs = arrayOfNulls<String>(permissions_denied!!.size)
                    var i = 0
                    val iter = permissions_denied.iterator()
                    while (iter.hasNext()) {
                        permissions_strs[i++] = iter.next()
                    }
                    ActivityCompat.requestPermissions(controller!!, permissions_strs as Array<out String>, MISSING_PERMISSIONS)
                }
                else {
                    // Kept in alert_dialog, so a later resume replaces it and onDestroyView dismisses it
                    alert_dialog?.dismiss()
                    alert_dialog = AlertDialog.Builder(controller!!, R.style.AlertDialog).
                    setTitle(R.string.permissions).
                    setMessage(R.string.permissions_msg).
                    setPositiveButton(R.string.ok, this).
                    setNegativeButton(R.string.back, this).
                    create()
                    alert_dialog!!.show()
                }
            }
        }
        else {
            has_permissions = true
        }
    }

    protected fun initLayout() {
        // All current children of the wrapper are replaced by the loading view.
        layout_wrapper!!.removeAllViews()
        layout_wrapper!!.addView(SA.getLoadingView(controller))
    }

    protected open fun createLayout() {

    }

    /**
     * Lets callers ask for createLayout only while the view still exists.
     */
    protected fun createLayoutSignal() {
        if (!destroyed_view) {
            createLayout()
        }
    }

    /**
     * The dimmer starts transparent and not clickable; a click on it hides the content. If the dim
     * flag is already set in the arguments, it is shown at once.
     */
    protected open fun initDimView(layout_wrapper: LayoutAnimationWrapper?) {
        val lp = FrameLayout.LayoutParams(0, 0)
        dimmer = View(controller)
        dimmer!!.layoutParams = lp
        dimmer!!.alpha = 0.0f
        dimmer!!.setBackgroundColor(SC.Color.BLACK_20)

        dimmer!!.setOnClickListener {
            hideContent()
        }

        dimmer!!.isClickable = false
        dimmer!!.tag = ArgsNames.DIM

        layout_wrapper!!.addView(dimmer)

        if (arguments!!.getBoolean(ArgsNames.DIM)) {
            restoreDimStateToView(dimmer, SC.Color.BLACK_20)
        }
    }

    companion object {
        private const val MISSING_PERMISSIONS = 1

        @JvmStatic
        protected fun restoreDimStateToView(view: View?, full_dim_transparent_color: Int) {
            view!!.isClickable = true
            view.alpha = 1.0f
            view.setBackgroundColor(full_dim_transparent_color)
        }
    }

    /**
     * Subclasses may replace this list; it is checked together with PermissionsHelper.permissions.
     */
    protected var permissions = arrayOf(Manifest.permission.INTERNET)
}
