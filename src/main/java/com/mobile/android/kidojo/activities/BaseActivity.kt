package com.mobile.android.kidojo.activities

import androidx.appcompat.app.AppCompatActivity
import com.mobile.android.kidojo.Graph
import com.mobile.android.kidojo.application.KiddojoApplication

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Resolved from the application on each access, like BaseFragment's graph.
     */
    val graph: Graph
        get() = (application as KiddojoApplication).graph
}
