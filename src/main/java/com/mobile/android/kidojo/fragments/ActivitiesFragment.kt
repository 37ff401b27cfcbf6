/*
 * Shows the activities of the first student linked to the signed-in parent. Once the view exists,
 * it looks up students by the parentId in the session profile, takes the first one, and asks the
 * database helper for that student's activities through an ActivitiesListener. A non-empty list is
 * bound to the RecyclerView through a new ActivitiesAdapter. No students, a blank student id or an
 * empty activity list hide the list and show the error text instead. A failed lookup shows a
 * toast.
 */
package com.mobile.android.kidojo.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.adapter.ActivitiesAdapter
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.models.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivitiesFragment : BaseFragment() {

    companion object {
        fun newInstance() = ActivitiesFragment()
    }

    private lateinit var viewModel: ActivitiesViewModel
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Null until a non-empty activity list arrives, then replaced by a new adapter for each such
     * list.
     */
    var adapter: ActivitiesAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.activities_fragment, container, false)
        // Consume touches so they don't pass through to views underneath
        view.setOnTouchListener { v, event -> true }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders.of(this) scopes the ViewModel to this fragment, so the same instance
        // is returned across configuration changes.
        viewModel = ViewModelProviders.of(this).get(ActivitiesViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("ActivitiesFragment", "onViewCreated")
        // A RecyclerView shows no rows without a layout manager, so it is set here before any
        // adapter exists.
        layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.activities).apply {
            // The qualified this is needed because an unqualified layoutManager inside apply would
            // refer to the RecyclerView's own property.
            layoutManager = this@ActivitiesFragment.layoutManager
        }

        // The profile request runs on the IO dispatcher, so every view change in this block
        // switches to Main first. Destroying the view cancels it.
        viewScope.launch {
            // Without a profile or its parentId there is nothing to look up.
            val res = graph.userProfileUseCase.getStudentsByParentId(
                graph.sessionManager.userProfile?.parentId ?: return@launch
            )
            when (res) {
                is Result.Success -> {
                    val students = res.data
                    // With no students there is nothing to show, so the error text replaces the
                    // list and no activities request is made.
                    if (students.isEmpty()) {
                        withContext(Dispatchers.Main) {
                            requireView().findViewById<AppCompatTextView>(R.id.errorText).visibility =
                                View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.activities).visibility =
                                View.GONE
                        }
                        return@launch
                    }

                    // Only the first student is used: if two students come back, only the first
                    // one's activities are fetched.
                    val kidId = students.get(0).studentId

                    // An empty id is handled the same way as having no students.
                    if (kidId.isEmpty()) {
                        withContext(Dispatchers.Main) {
                            requireView().findViewById<AppCompatTextView>(R.id.errorText).visibility =
                                View.VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.activities).visibility =
                                View.GONE
                        }
                        return@launch
                    }
                    // Kept so the adapter built later in the callback can be given the student's
                    // first name.
                    val kidName = students.get(0).firstName

                    // The activities come back through the listener rather than as a return value.
                    graph.firebaseDatabaseHelper.getAllActivities(kidId, object : ActivitiesListener {
                        override fun onFailed() {
                            // A detached fragment has no activity to host the toast, so the
                            // failure is dropped silently.
                            if (activity == null) return
                            Toast.makeText(activity, "Unable to Get Kid Activities.", Toast.LENGTH_SHORT).show()
                        }

                        override fun onActivitiesAvailable(activitiesList: List<Activity>) {
                            if (activity == null || graph.firebaseDatabaseHelper == null) return

                            if (activitiesList.isNotEmpty()) {
                                // Each delivered list gets a fresh adapter rather than an update
                                // to the existing one.
                                adapter = ActivitiesAdapter(
                                    null,
                                    activity,
                                    activitiesList,
                                    graph.firebaseDatabaseHelper,
                                    kidName,
                                    false,
                                    false
                                )
                                requireView().findViewById<RecyclerView>(R.id.activities).apply {
                                    // The qualified this is needed again, because adapter inside
                                    // apply would refer to the RecyclerView's own property.
                                    adapter = this@ActivitiesFragment.adapter
                                }
                            } else {
                                // The error text is changed to the no-activities message before it
                                // is shown. The no-student cases show it as laid out.
                                requireView().findViewById<AppCompatTextView>(R.id.errorText)
                                    .apply {
                                        text = "No Activities Found."
                                    }
                                requireView().findViewById<AppCompatTextView>(R.id.errorText).visibility =
                                    View.VISIBLE
                                requireView().findViewById<RecyclerView>(R.id.activities).visibility =
                                    View.GONE
                            }
                        }
                    })
                }
                is Result.Failure -> {
                    // A toast has to be shown on the main thread, so the code switches there from
                    // the IO dispatcher.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(activity, "Unable to Get Kid Details.", Toast.LENGTH_SHORT)
                            .show()
                    }
                    return@launch
                }
            }
        }
    }

    /**
     * The database helper reports the result of an activities lookup through this interface,
     * either with a list or with onFailed.
     */
    interface ActivitiesListener {
        fun onActivitiesAvailable(activities: List<Activity>)
        fun onFailed()
    }
}
