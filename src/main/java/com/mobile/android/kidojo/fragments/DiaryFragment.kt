/*
 * Shows the diary dashboard and sends each card tap to its own screen, using the Context extension
 * functions that build each Intent. onCreateView inflates the layout and swallows touches, and
 * onViewCreated wires the three cards. onActivityCreated fetches the stateless DiaryViewModel,
 * which plays no part in navigation, so nothing here depends on it being set.
 */
package com.mobile.android.kidojo.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.card.MaterialCardView
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.activities.assignmentIntent
import com.mobile.android.kidojo.activities.eventsIntent
import com.mobile.android.kidojo.activities.noticesIntent

/**
 * Dashboard with three cards. Each card opens its own activity: assignments, events or notices.
 */
class DiaryFragment : BaseFragment() {

    private lateinit var viewModel: DiaryViewModel

    companion object {
        /**
         * Takes no arguments, so the fragment is created without a Bundle.
         */
        fun newInstance() = DiaryFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.diary_fragment, container, false)
        // Consume touches so they don't reach views underneath
        view.setOnTouchListener { v, event -> true }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This ViewModel is scoped to this fragment. It holds no state, so it is only created
        // here.
        viewModel = ViewModelProviders.of(this).get(DiaryViewModel::class.java)
    }

    /**
     * The cards are wired here, after onCreateView has returned the view, which is why
     * requireView() finds them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("DiaryFragment", "onViewCreated")
        // Intents are built from the fragment's context. The let block runs only while a context
        // is attached.
        requireView().findViewById<MaterialCardView>(R.id.assignment).setOnClickListener {
            startActivity(context?.assignmentIntent())
        }

        requireView().findViewById<MaterialCardView>(R.id.event).setOnClickListener {
            startActivity(context?.eventsIntent())
        }

        requireView().findViewById<MaterialCardView>(R.id.notice).setOnClickListener {
            startActivity(context?.noticesIntent())
        }
    }
}
