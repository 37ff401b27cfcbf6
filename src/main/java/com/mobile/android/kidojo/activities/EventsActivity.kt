package com.mobile.android.kidojo.activities

import com.mobile.android.kidojo.fragments.ActivitiesFragment

class EventsActivity : AssignmentActivity() {

    override val screenTitle = "Events"

    override fun getItems(studentId: String, listener: ActivitiesFragment.ActivitiesListener) =
        graph.firebaseDatabaseHelper.getAllEvents(studentId, listener)
}
