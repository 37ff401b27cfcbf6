/*
 * Base for screens that need the app's Graph and background coroutines. Subclasses launch IO work
 * in scope, which lives until onDestroy, and SupervisorJob keeps one failed child from cancelling
 * the others.
 */
package com.mobile.android.kidojo.activities

import androidx.appcompat.app.AppCompatActivity
import com.mobile.android.kidojo.Graph
import com.mobile.android.kidojo.application.KiddojoApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Resolved from the application on each access, like BaseFragment's graph.
     */
    val graph: Graph
        get() = (application as KiddojoApplication).graph

    /**
     * Background work of this screen, on the IO dispatcher. It is cancelled when the screen is
     * destroyed, so no result reaches a screen that is gone.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onDestroy() {
        // Cancelled before super.onDestroy, so the work stops while the screen still exists.
        scope.cancel()
        super.onDestroy()
    }
}
