/*
 * Shows a set of action cards and, when one is tapped, opens the attendance screen for the
 * signed-in teacher. Layout inflation happens in onCreateView, the card listeners are attached in
 * onViewCreated, and the ViewModel is obtained in onActivityCreated. Each tap reads the teacher id
 * from the session, fetches that teacher's details through the use case inside a coroutine, and
 * then either swaps AttendanceFragment into the frame container with the chosen ActionType or
 * shows a short failure toast.
 */
package com.mobile.android.kidojo.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import com.google.android.material.card.MaterialCardView
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.models.ActionType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsFragment : BaseFragment() {

    /**
     * Set in onActivityCreated, so reading it earlier throws an uninitialized-property error.
     */
    private lateinit var viewModel: ActionsViewModel

    companion object {
        fun newInstance() = ActionsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(R.layout.actions_fragment, container, false)
        // Consume all touches so they do not reach views underneath
        view.setOnTouchListener { v, event -> true }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same instance is returned after a configuration change.
        viewModel = ViewModelProviders.of(this).get(ActionsViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The teacher id is read at tap time rather than once here, so each tap uses whatever
        // profile the session holds at that moment.
        this.view!!.findViewById<MaterialCardView>(R.id.photo).setOnClickListener {
            val teacherId = graph.sessionManager.userProfile?.teacherId
            getTeachersDetails(teacherId, ActionType.PHOTO)
        }

        this.view!!.findViewById<MaterialCardView>(R.id.food).setOnClickListener {
            val teacherId = graph.sessionManager.userProfile?.teacherId
            getTeachersDetails(teacherId, ActionType.FOOD)
        }

        this.view!!.findViewById<MaterialCardView>(R.id.learning).setOnClickListener {
            val teacherId = graph.sessionManager.userProfile?.teacherId
            getTeachersDetails(teacherId, ActionType.LEARNING)
        }

        this.view!!.findViewById<MaterialCardView>(R.id.notes).setOnClickListener {
            val teacherId = graph.sessionManager.userProfile?.teacherId
            getTeachersDetails(teacherId, ActionType.NOTES)

        }

        this.view!!.findViewById<MaterialCardView>(R.id.nap).setOnClickListener {
            val teacherId = graph.sessionManager.userProfile?.teacherId
            getTeachersDetails(teacherId, ActionType.NAP)

        }

        this.view!!.findViewById<MaterialCardView>(R.id.potty).setOnClickListener {
            val teacherId = graph.sessionManager.userProfile?.teacherId
            getTeachersDetails(teacherId, ActionType.POTTY)
        }

        this.view!!.findViewById<MaterialCardView>(R.id.assignment).setOnClickListener {
            val teacherId = graph.sessionManager.userProfile?.teacherId
            getTeachersDetails(teacherId, ActionType.ASSIGNMENT)
        }

        this.view!!.findViewById<MaterialCardView>(R.id.notice).setOnClickListener {
            val teacherId = graph.sessionManager.userProfile?.teacherId
            getTeachersDetails(teacherId, ActionType.NOTICE)
        }

        this.view!!.findViewById<MaterialCardView>(R.id.event).setOnClickListener {
            val teacherId = graph.sessionManager.userProfile?.teacherId
            getTeachersDetails(teacherId, ActionType.EVENT)
        }

    }

    /**
     * Shared by every card listener; only actionType differs between them, and it is passed
     * unchanged to AttendanceFragment.
     */
    private fun getTeachersDetails(teacherId: String?, actionType: ActionType) {

        // A missing profile or teacher id ends the tap silently, with no request and no message.
        if (teacherId == null) {
            return
        }
        viewScope.launch {
            val result = graph.userProfileUseCase.getTeacherDetails(teacherId)

            when (result) {
                is Result.Success -> {
                    // The fragment transaction is a UI operation, so it runs on the main thread.
                    withContext(Dispatchers.Main) {
                        val teacherDetails = result.data
                        // If the fragment is no longer attached to an activity, the safe calls
                        // make the whole transaction a no-op; addToBackStack lets Back return to
                        // this screen.
                        activity?.supportFragmentManager?.beginTransaction()
                            ?.replace(
                                R.id.frame,
                                AttendanceFragment.newInstance(teacherDetails, actionType),
                                "attendanceFragment"
                            )?.addToBackStack("attendanceFragment")?.commit()
                    }
                }
                is Result.Failure -> {
                    // When the error has no throwable, this logs the text "null".
                    Log.d("GetProfile 1234", "${result.error.throwable?.message}")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            activity,
                            "Failed to get Teacher Details..",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            }
        }

    }
}
