package com.mobile.android.kidojo.fragments

import androidx.fragment.app.Fragment
import com.mobile.android.kidojo.Graph
import com.mobile.android.kidojo.application.KiddojoApplication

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
        get() = (getApplication()).graph
}
