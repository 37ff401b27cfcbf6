/*
 * Launches the app once from its launcher and prints the backend URL, the reached activity's class
 * and every visible text in its window, joined by " | ". A non-empty kidojo.user property signs
 * that account in before the launch.
 */
package com.mobile.android.kidojo

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The README's start command (not part of `mvn test`): starts the app from its launcher with the
 * backend stand-in running and prints the screen it reaches. -Dkidojo.user=<email> signs that
 * Google account in first, as an earlier sign-in would have.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        System.getProperty("kidojo.user")?.takeIf { it.isNotEmpty() }?.let { signIn(it) }
        val screen = next(launch())
        // One more wait lets the reached screen finish loading before its texts are read.
        waitFor { true }
        println("Backend stand-in: ${backend.baseUrl}")
        println("Screen reached: ${screen.javaClass.simpleName}")
        println("It shows: " + texts(screen.window.decorView).joinToString(" | "))
    }

    /**
     * The walk is depth-first in child order. A hidden view (invisible or gone) skips its whole
     * subtree. TextViews, buttons included, give their non-blank text. Other leaves give nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
