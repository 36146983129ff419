/*
 * A FrameLayout that can slide itself by fractions of its own size, and that lays out its children
 * so the final child covers the area the others take up. Children added at the default index go
 * before the last child tagged "~", while nested wrappers are appended after everything. Each
 * layout pass stores its own size and its parent's size in a Dimensions record. The fraction
 * setters read those stored sizes, so they park the view at -9999 until a layout has run.
 */
package com.obtevex.android.views

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Any type other than NORMAL takes the reverse branch in both fraction setters, which measure from
 * the parent's far edge.
 */
class LayoutAnimationWrapper @JvmOverloads constructor(
    context: Context,
    private val type: Int = Type.NORMAL
) : FrameLayout(context) {

    private val dim = Dimensions()
    /**
     * Only a non-NORMAL yFraction setter sets this, and only a position of exactly 1 makes it
     * true.
     */
    private var request_animation = false

    object Type {
        const val NORMAL = 1
        const val REVERSE = 2
    }

    private class Dimensions {
        var width        = -1
        var height       = -1
        var parent_width = -1

        var parent_height = -1

        /**
         * Returns true and stores the new values when any of the four differs. The -1 starting
         * values can't match real sizes, so the first layout always counts as a change.
         */
        fun change(w: Int, h: Int, p_w: Int, p_h: Int): Boolean {
            this.run {
                if (   this.width        == w
                    && this.height       == h
                    && this.parent_width == p_w
                    && this.parent_height == p_h
                ) return false

                this.width        = w
                this.height       = h
                this.parent_width = p_w
                this.parent_height = p_h
                return true
            }
        }
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // Nested wrappers always go to the end, whatever index was asked for, so they sit after
        // the "~" child.
        if (child is LayoutAnimationWrapper)
            super.addView(child, -1, params)
        else
            super.addView(child, if (index == -1) getDimViewIndex() else index, params)
    }

    override fun addViewInLayout(child: View, index: Int, params: ViewGroup.LayoutParams, preventRequestLayout: Boolean): Boolean {
        return if (child is LayoutAnimationWrapper)
            super.addViewInLayout(child, -1, params, preventRequestLayout)
        else
            super.addViewInLayout(child, if (index == -1) getDimViewIndex() else index, params, preventRequestLayout)
    }

    override fun removeAllViews() {
        // Removes only the children before the "~" child, which is kept along with anything after
        // it. Without a "~" child all children go.
        removeViews(0,  getDimViewIndex())
    }


    // Index of the last child tagged "~", or the child count if there is none
    private fun getDimViewIndex(): Int {
        var i = this.childCount

        // Scanning from the end makes the last tagged child win.
        while (--i >= 0)
            if ("~" == getChildAt(i).tag)
                return i

        return this.childCount
    }

    var xFraction: Float
        get() { return this.x / this.width }
        set(position) {
            // With NORMAL, width 200 and position 0.5, x is 100. With REVERSE, parent width 1080,
            // width 200 and position 1, x is 880, so the right edges line up; position 0 gives
            // 1080, just past the parent.
            x = when (type) {
                Type.NORMAL -> if (dim.width > 0) position *  dim.width                else -9999f
                else -> if (dim.width > 0 && dim.parent_width > 0) dim.parent_width - position *  dim.width else -9999f
            }
        }

    var yFraction: Float
        get() { return this.y / this.height }
        set(position) {
            y = when (type) {
                Type.NORMAL -> if (dim.height > 0) position *  dim.height                else -9999f
                else -> {
                    // The flag is set before the size check, so it is kept even while the view is
                    // parked at -9999.
                    request_animation = (position == 1f)
                    if (dim.height > 0 && dim.parent_height > 0) dim.parent_height - position * dim.height else -9999f
                }
            }
        }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parent = (parent as View)
        // dim.change runs first, so sizes are recorded on every pass even when no animation is
        // armed. The target translation makes y equal parent_height - height, which aligns the
        // bottom edges.
        if (dim.change(width, height, parent.width, parent.height) && request_animation) {
            this.animate().translationY((dim.parent_height - dim.height - top).toFloat())
                .setDuration(100).start()
        }

        val count = childCount
        // With a single child, FrameLayout's own layout applies, and no child is stretched.
        if (count == 1) {
            super.onLayout(changed, left, top, right, bottom)
            return
        }

        val parentLeft = paddingLeft
        val parentRight = right - left - paddingRight
        val parentTop = paddingTop
        val parentBottom = bottom - top - paddingBottom
        // The bounds start inverted so that the first visible child sets them. If no earlier child
        // is visible, the last child receives these values unchanged.
        var minLeft = parentRight
        var minTop = parentBottom
        var maxRight = parentLeft
        var maxBottom = parentTop
        var i = 0

        while (i < count) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) {

                // The last child is stretched over the bounds of the children laid out before it
                if (i + 1 == count) {
                    child.layout(minLeft, minTop, maxRight, maxBottom)
                } else {
                    val lp = child.layoutParams as FrameLayout.LayoutParams
                    val childWidth = child.measuredWidth
                    val childHeight = child.measuredHeight
                    val gravity =
                        if (lp.gravity == -1) Gravity.TOP or Gravity.START else lp.gravity
                        val verticalGravity = gravity and Gravity.VERTICAL_GRAVITY_MASK
                        // Before API 17, layout direction is treated as left-to-right.
                        val dir = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) View.LAYOUT_DIRECTION_LTR else getLayoutDirection()
                        val absoluteGravity = Gravity.getAbsoluteGravity(gravity, dir)
                        val childLeft: Int = when (absoluteGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                            // With a padding-free parent 1000 wide, a child 200 wide and no
                            // margins, childLeft is (1000 - 200) / 2 = 400.
                            Gravity.CENTER_HORIZONTAL -> (parentRight - parentLeft - childWidth) / 2 + parentLeft +
                                    lp.leftMargin - lp.rightMargin

                            Gravity.RIGHT -> parentRight - childWidth - lp.rightMargin
                            Gravity.LEFT -> parentLeft + lp.leftMargin
                            else -> parentLeft + lp.leftMargin
                        }

                        val childTop: Int = when (verticalGravity) {
                            Gravity.CENTER_VERTICAL -> (parentBottom - parentTop - childHeight) / 2 + parentTop +
                                    lp.topMargin - lp.bottomMargin

                            Gravity.BOTTOM -> parentBottom - childHeight - lp.bottomMargin
                            Gravity.TOP -> parentTop + lp.topMargin
                            else -> parentTop + lp.topMargin
                        }
                        // These bounds gather the union of the placed children's rectangles,
                        // margins included, for the last child to use.
                        if (childLeft < minLeft) {
                            minLeft = childLeft
                        }
                        if (childLeft + childWidth > maxRight) {
                            maxRight = childLeft + childWidth
                        }

                        if (childTop < minTop) {
                            minTop = childTop
                        }
                        if (childTop + childHeight > maxBottom) {
                            maxBottom = childTop + childHeight
                        }
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
                }
            }
            i++
        }
    }
}
