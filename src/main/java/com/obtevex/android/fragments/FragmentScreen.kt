/*
 * Adds two full-screen dim layers owned by the activity controller to the base screen fragment: a
 * dismissible one and an undismissible one. Each layer's visibility is kept as a boolean flag in
 * the arguments bundle, and the dim colour is kept there too, so a recreated view can restore both
 * layers. The show methods store the colour and pick a container, then showContent adds the
 * fragment, fades in the matching layer and sets its flag. hideContent clears each set flag before
 * the base class pops the content, and initDimView reads the flags back when the view is rebuilt.
 */
package com.obtevex.android.fragments

import android.view.View
import com.obtevex.android.R
import com.obtevex.android.utilities.SC
import com.obtevex.android.views.LayoutAnimationWrapper

abstract class FragmentScreen : FragmentWrapper() {
    private object ArgsNames : FragmentWrapper.ArgsNames() {
        const val FULL_DIM = "$"
        const val FULL_DIM_PROHIBIT = "#"
        const val FULL_DIM_TRANSPARENT_COLOR = "%"
    }

    override fun tag(): String {
        return "a"
    }

    /**
     * Writes each key back with its current value or its default, so the bundle holds explicit
     * entries; super runs first, so the base keys are present too.
     */
    override fun initArguments() {
        super.initArguments()
        arguments!!.apply {
            putBoolean(ArgsNames.FULL_DIM, getBoolean(ArgsNames.FULL_DIM, false))
            putBoolean(ArgsNames.FULL_DIM_PROHIBIT, getBoolean(ArgsNames.FULL_DIM_PROHIBIT, false))
            putInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR, getInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR, 0))
        }
    }

    override fun initDimView(layout_wrapper: LayoutAnimationWrapper?) {
        val dim_color = arguments!!.getInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR)

        super.initDimView(layout_wrapper)

        // Both layers are restored if both flags are set; restoreDimStateToView sets full alpha at
        // once, with no fade.
        if (arguments!!.getBoolean(ArgsNames.FULL_DIM)) {
            restoreDimStateToView(controller!!.fullDimBackground, dim_color)
        }

        if (arguments!!.getBoolean(ArgsNames.FULL_DIM_PROHIBIT)) {
            restoreDimStateToView(controller!!.fullDimUndismissibleBackground, dim_color)
        }
    }

    fun showContentFull(frag: FragmentWrapper) {
        // A colour of 0 makes the layer's background fully transparent.
        arguments!!.putInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR, 0)
        showContent(frag, R.id.full_dim_container)
    }

    @JvmOverloads
    fun showContentFullWithTransparency(frag: FragmentWrapper, color: Int = SC.Color.BLACK_20) {
        arguments!!.putInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR, color)

        // A fragment whose tag() returns "b" goes into the undismissible container; every other
        // fragment goes into the dismissible one.
        val container = if (frag.tag() == "b") {
            R.id.full_dim_undismissible_container
        }
        else {
            R.id.full_dim_container
        }

        showContent(frag, container)
    }

    /**
     * super runs first, and it may hide the previous content through hideContent. Containers other
     * than the two full-dim ids dim nothing here and leave both flags as they are.
     */
    override fun showContent(frag: FragmentWrapper, container: Int) {
        super.showContent(frag, container)

        val dim_color = arguments!!.getInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR)

        when (container) {
            R.id.full_dim_container -> {
                dimContainer(controller!!.fullDimBackground, dim_color)
                arguments!!.putBoolean(ArgsNames.FULL_DIM, true)
            }
            R.id.full_dim_undismissible_container -> {
                dimContainer(controller!!.fullDimUndismissibleBackground, dim_color)
                arguments!!.putBoolean(ArgsNames.FULL_DIM_PROHIBIT, true)
            }
        }
    }

    /**
     * Each layer whose flag is set is undimmed, whether or not the base class finds content shown;
     * the flags are cleared before super navigates back.
     */
    override fun hideContent() {
        val show_full_dim_content = arguments!!.getBoolean(ArgsNames.FULL_DIM)
        val show_full_dim_prohibit_content = arguments!!.getBoolean(ArgsNames.FULL_DIM_PROHIBIT)

        if (show_full_dim_content) {
            undimContainer(controller!!.fullDimBackground)
            arguments!!.putBoolean(ArgsNames.FULL_DIM, false)
        }

        if (show_full_dim_prohibit_content) {
            undimContainer(controller!!.fullDimUndismissibleBackground)
            arguments!!.putBoolean(ArgsNames.FULL_DIM_PROHIBIT, false)
        }

        super.hideContent()
    }

    /**
     * True while content sits in the undismissible layer.
     */
    fun isAnyProhibitContent(): Boolean {
        return arguments!!.getBoolean(ArgsNames.FULL_DIM_PROHIBIT, false)
    }

    fun backStackName(): String? {
        return null
    }

    companion object {
        /**
         * Making the layer clickable lets it take touches while it is visible. undimContainer
         * leaves the background colour unchanged.
         */
        private fun dimContainer(view: View?, full_dim_transparent_color: Int) {
            view!!.isClickable = true
            view.animate().alpha(1.0f).start()
            view.setBackgroundColor(full_dim_transparent_color)
        }

        private fun undimContainer(view: View?) {
            view!!.animate().alpha(0.0f).start()
            view.isClickable = false
        }
    }

}
