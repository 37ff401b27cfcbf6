/*
 * Points AssignmentActivity at events: it sets the screen title and loads the student's events
 * through the graph's database helper, which answers on the given listener.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import com.mobile.android.kidojo.fragments.ActivitiesFragment

class EventsActivity : AssignmentActivity() {

    override val screenTitle = "Events"

    override fun getItems(studentId: String, listener: ActivitiesFragment.ActivitiesListener) =
        graph.firebaseDatabaseHelper.getAllEvents(studentId, listener)
}

/**
 * Starts EventsActivity without any extras.
 */
fun Context.eventsIntent() = Intent(this, EventsActivity::class.java)
