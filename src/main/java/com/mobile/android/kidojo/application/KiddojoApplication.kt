/*
 * Application class that owns the app-wide Graph; screens read it through graph, whose private
 * setter leaves onCreate as the only place that assigns it.
 */
package com.mobile.android.kidojo.application

import android.app.Application
import com.mobile.android.kidojo.FirebaseDatabaseHelper
import com.mobile.android.kidojo.Graph

/**
 * Creates the app's single Graph and sets up the database helper once, before any screen runs.
 */
class KiddojoApplication : Application() {

    lateinit var graph: Graph
        private set

    override fun onCreate() {
        super.onCreate()
        FirebaseDatabaseHelper.init()
        graph = Graph.Builder(this).build()
    }
}
