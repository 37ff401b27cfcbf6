/*
 * Stateless helpers for text and views, called on the object without an instance.
 */
package com.mobile.android.kidojo.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object UtilFunctions {

    /**
     * Capitalises the first letter of each word, so names show as "Jane Doe"; null gives "".
     */
    fun convertToUppercase(text: String?): String =
        text?.split(" ")?.joinToString(" ") { it.capitalize() } ?: ""

    /**
     * Fades the view to the given alpha, then leaves it with the given visibility.
     */
    fun animateView(view: View, toVisibility: Int, toAlpha: Float, duration: Int) {
        // show sets both ends of the fade: showing starts from alpha 0 and rises to toAlpha, and
        // any other target fades to 0, so toAlpha only matters when showing.
        val show = toVisibility == View.VISIBLE
        if (show) view.alpha = 0f
        // The view is visible while it fades, even when its end state hides it.
        view.visibility = View.VISIBLE
        view.animate()
            .setDuration(duration.toLong())
            .alpha(if (show) toAlpha else 0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Visibility changes only when the animation ends, so a view that is leaving
                    // stays in the layout until then.
                    view.visibility = toVisibility
                }
            })
    }

    fun hideSoftKeyboard(activity: Activity) {
        // The window token comes from the focused view; with nothing focused, the method returns
        // without hiding anything.
        val view = activity.currentFocus ?: return
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
