/*
 * Reuses AssignmentActivity's screen for notices, changing only the title and fetching items with
 * getAllNotices for the given student id.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import com.mobile.android.kidojo.fragments.ActivitiesFragment

fun Context.noticesIntent() = Intent(this, NoticesActivity::class.java)

class NoticesActivity : AssignmentActivity() {

    override val screenTitle = "Notices"

    override fun getItems(studentId: String, listener: ActivitiesFragment.ActivitiesListener) =
        graph.firebaseDatabaseHelper.getAllNotices(studentId, listener)
}
