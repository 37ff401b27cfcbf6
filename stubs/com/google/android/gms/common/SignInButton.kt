// Stand-in for Play services' SignInButton: a plain button with the word "Sign in", blue when enabled, grey when not.
package com.google.android.gms.common

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.Button

class SignInButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Button(context, attrs) {

    init {
        text = "Sign in"
        isAllCaps = false
        background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), ColorDrawable(Color.rgb(0xDD, 0xDD, 0xDD)))
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.rgb(0x1A, 0x5F, 0xC8)))
            addState(intArrayOf(), ColorDrawable(Color.rgb(0x42, 0x85, 0xF4)))
        }
        setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.rgb(0x75, 0x75, 0x75), Color.WHITE)
            )
        )
    }

    /** SIZE_WIDE widens the button to about 220dp; any other size wraps the word. */
    fun setSize(size: Int) {
        // Only the width changes here, and the wide button keeps the short text; the library's
        // SIZE_ICON_ONLY shows just the Google logo, which this button never draws.
        minWidth = if (size == SIZE_WIDE) (220 * resources.displayMetrics.density).toInt() else 0
    }

    /** One colour scheme exists here (the one above), so any scheme keeps it. */
    @Suppress("UNUSED_PARAMETER")
    fun setColorScheme(colorScheme: Int) {
    }

    companion object {
        const val SIZE_WIDE = 1
        const val COLOR_AUTO = 2
    }
}
