package com.mobile.android.kidojo.fragments

import androidx.fragment.app.Fragment
import com.mobile.android.kidojo.Graph
import com.mobile.android.kidojo.application.KiddojoApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class BaseFragment : Fragment() {

    /**
     * Valid only while attached: with no activity the cast throws, and it throws for any other
     * Application type.
     */
    protected fun getApplication(): KiddojoApplication {
        return activity?.application as KiddojoApplication
    }

    /**
     * Resolved again from the application on each access, with the same attachment requirement.
     */
    val graph: Graph
        get() = getApplication().graph

    /**
     * Background work for the current view, on the IO dispatcher. It is cancelled when the view is
     * destroyed, so no result reaches a view that is gone, and made anew for the next view.
     */
    protected var viewScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private set

    override fun onDestroyView() {
        viewScope.cancel()
        viewScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        super.onDestroyView()
    }
}
