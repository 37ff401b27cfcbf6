/*
 * Shows one sorted list of a teacher's posts. Activities fetched for the signed-in teacher are
 * merged with the events, notices and assignments cached in the session manager, and the result is
 * handed to an ActivitiesAdapter. The two flags carried by the intent from getMyActivitiesIntent
 * go to that adapter unchanged. The close icon in the action bar finishes the screen.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.adapter.ActivitiesAdapter
import com.mobile.android.kidojo.fragments.ActivitiesFragment
import com.mobile.android.kidojo.models.Activity
import kotlinx.android.synthetic.main.activity_my_activities.*

class MyActivitiesActivity : BaseActivity() {

    private var layoutManager: RecyclerView.LayoutManager? = null
    private var adapter: ActivitiesAdapter? = null
    // Set from the intent in onCreate before the fetch starts, so the `as Boolean` casts in the
    // listener see non-null values. getBooleanExtra falls back to false when an extra is absent.
    private var isTeacher: Boolean? = null
    private var isFromMyPosts: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_activities)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
            title = "My Posts"
        }

        isTeacher = intent.getBooleanExtra("isTeacher",false)
        isFromMyPosts = intent.getBooleanExtra("isFromMyPosts", false)

        layoutManager = LinearLayoutManager(this)
        activities.layoutManager = layoutManager

        // Both userProfile and teacherId are forced with !!, so a session without a teacher
        // profile throws here. Every call to onActivitiesAvailable builds a fresh adapter and
        // replaces the one on the list.
        graph.firebaseDatabaseHelper.getAllActivitiesByTeacherId(graph.sessionManager.userProfile?.teacherId!!,object : ActivitiesFragment.ActivitiesListener{
            override fun onActivitiesAvailable(activitiesList: List<Activity>) {
                // Fetched activities go in first, then the session's cached events, notices and
                // assignments, so all four kinds share one list. Only the sort decides the order
                // shown.
                var temp = ArrayList<Activity>()
                temp.addAll(activitiesList)
                temp.addAll(graph.sessionManager.events)
                temp.addAll(graph.sessionManager.notices)
                temp.addAll(graph.sessionManager.assignments)
                // activities, events, notices and assignments are ordered by their own comparison
                temp.sort()
                println("size of act 2: "+temp.size)
                adapter = ActivitiesAdapter(this@MyActivitiesActivity, application,temp, graph.firebaseDatabaseHelper, "",isTeacher as Boolean, isFromMyPosts as Boolean)
                activities.adapter = adapter
            }

            // On failure only a toast appears. The list keeps its current adapter, and on the
            // first load there is none.
            override fun onFailed() {
               Toast.makeText(application, "Unable to get Posts.", Toast.LENGTH_SHORT).show()
            }

        })


    }

    // The home button, shown with the close icon, ends this screen. Any other item goes to the
    // superclass.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when(item?.itemId){
            android.R.id.home -> {
                finish()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}

/**
 * The extra keys here must match the ones onCreate reads, or both flags silently become false.
 */
fun Context.getMyActivitiesIntent(isTeacher: Boolean, isFromMyPosts: Boolean) = Intent(this, MyActivitiesActivity::class.java).apply {
    putExtra("isTeacher",isTeacher)
    putExtra("isFromMyPosts",isFromMyPosts)
}
