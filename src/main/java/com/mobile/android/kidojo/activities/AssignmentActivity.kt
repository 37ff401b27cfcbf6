/*
 * Shows one student's diary items in a vertical list. onCreate sets up the action bar with a close
 * icon and screenTitle. It then calls getItems with the first cached student's id. The listener
 * either installs an ActivitiesAdapter when the list arrives or shows a toast naming screenTitle
 * on failure. Subclasses override only screenTitle and getItems and reuse this whole flow.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.adapter.ActivitiesAdapter
import com.mobile.android.kidojo.fragments.ActivitiesFragment
import com.mobile.android.kidojo.models.Activity
import kotlinx.android.synthetic.main.activity_my_activities.*

fun Context.assignmentIntent(): Intent {
    return Intent(this, AssignmentActivity::class.java)
}

/**
 * Lists the parent's first child's assignments; EventsActivity and NoticesActivity list the other
 * diary types the same way.
 */
open class AssignmentActivity : BaseActivity() {

    /**
     * Also read by the failure toast, so an override changes both the title and the error text.
     */
    open val screenTitle = "Assignments"

    /**
     * Overrides must report through the listener. studentId can be empty when no student is
     * cached.
     */
    open fun getItems(studentId: String, listener: ActivitiesFragment.ActivitiesListener) =
        graph.firebaseDatabaseHelper.getAllAssignments(studentId, listener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_activities)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
            title = screenTitle
        }
        activities.layoutManager = LinearLayoutManager(this)

        // The school tab has already loaded the parent's students into the local cache.
        val student = graph.userProfileLocalRepository.students.firstOrNull()
        // With no cached student, an empty id is passed and the adapter gets an empty first name.
        getItems(student?.studentId ?: "", object : ActivitiesFragment.ActivitiesListener {
            override fun onActivitiesAvailable(activities: List<Activity>) {
                // The label is needed because, inside the callback, activities names the List
                // parameter and not the synthetic RecyclerView.
                this@AssignmentActivity.activities.adapter = ActivitiesAdapter(
                    this@AssignmentActivity, application, activities,
                    graph.firebaseDatabaseHelper, student?.firstName ?: "", false, false
                )
            }

            override fun onFailed() {
                Toast.makeText(application, "Unable to get $screenTitle.", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // The close icon finishes this screen instead of navigating to a parent.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
