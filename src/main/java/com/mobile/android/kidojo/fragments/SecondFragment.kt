/*
 * Shows the first child of the signed-in parent, with two tabs: Activities and Diary. If the
 * session profile has no parent id, it reveals the error text and stops. Otherwise it starts a
 * coroutine that looks up the parent's students. On success it fills the name and avatar from the
 * first entry, and on failure it shows a toast. It then puts an ActivitiesFragment into the
 * scrollView container and wires the two floating buttons, so each click swaps in its own
 * fragment, tints its own button and grays the other.
 */
package com.mobile.android.kidojo.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.glide.GlideApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SecondFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment carries no Bundle; what it shows comes from the
         * session profile when its view is created.
         */
        fun newInstance() = SecondFragment()
    }

    /**
     * Assigned in onActivityCreated; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SecondViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.second_fragment, container, false)
        // Returning true claims every touch that lands on the root's own area, so those touches
        // are not passed on to views drawn beneath this fragment.
        view.setOnTouchListener { v, event ->
            // consume the MotionEvent
            true
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same SecondViewModel instance survives configuration
        // changes for as long as the fragment lives.
        viewModel = ViewModelProviders.of(this).get(SecondViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a parent id there is nothing to look up. The early return also skips everything
        // below, so no child fragment is placed in scrollView and neither tab button gets a
        // listener.
        if (graph.sessionManager.userProfile?.parentId == null) {
            requireView().findViewById<AppCompatTextView>(R.id
                    .errorText)
                    .visibility = View.VISIBLE
            return
        } else {
            // The lookup runs on IO; every view change below switches back to Main, since views
            // may only be touched there. Destroying the view cancels it.
            viewScope.launch {
                val kids = graph.userProfileUseCase.getStudentsByParentId(graph
                        .sessionManager
                        .userProfile?.parentId!!)
                // Only the first student in the list is used. A successful but empty list changes
                // nothing, so the name and avatar stay as the layout defines them.
                when (kids) {
                    is Result.Success -> {
                        withContext(Dispatchers.Main) {
                            if (kids.data.isNotEmpty()) {
                                requireView().findViewById<AppCompatTextView>(R.id
                                        .name)
                                        .text = kids.data[0].firstName
                                // With no image path Glide is not called and the avatar keeps its
                                // layout drawable. Otherwise the path is resolved under
                                // profileImages/ in storage; for example, a value of a.jpg loads
                                // profileImages/a.jpg, cropped to a circle, with the account icon
                                // shown until it arrives.
                                if (kids.data[0].profileImageUrl != null) {
                                    GlideApp.with(context!!)
                                            .load(
                                                    graph.firebaseDatabaseHelper
                                                            .storageReference
                                                            .child("profileImages/" + kids
                                                                    .data[0]
                                                                    .profileImageUrl
                                                            )
                                            )
                                            .circleCrop()
                                            .placeholder(R.drawable.ic_account_circle_black_24dp)
                                            .into(requireView().findViewById<ImageView>
                                            (R.id
                                                    .avatar_image))
                                }
                            }
                        }
                    }
                    is Result.Failure -> {
                        withContext(Dispatchers.Main) {
                            // Only a fixed message is shown; nothing from the Failure value is
                            // read.
                            Toast.makeText(activity, "Unable to Get Kid Details.", Toast
                                    .LENGTH_SHORT)
                                    .show()
                        }
                    }
                }
            }
        }

        Log.d("SecondFragment", "onViewCreated")
        // Activities is the default tab: its fragment is committed into scrollView and its button
        // gets the active tint, the same state a click on activitiesButton produces.
        val fragment = ActivitiesFragment.newInstance()
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.scrollView, fragment)
                ?.commit()
        requireView().findViewById<FloatingActionButton>(R.id.activitiesButton)
                .backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context!!,
                        R.color
                                .activitiesColor
                )
        )
        requireView().findViewById<FloatingActionButton>(R.id.activitiesButton)
                .setOnClickListener {
                    Log.d("SecondFragment", "activitiesButton.setOnClickListener")
                    it.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(context!!,
                                    R.color
                                            .activitiesColor
                            )
                    )
                    requireView().findViewById<FloatingActionButton>(R.id.diaryButton)
                            .backgroundTintList =
                            ColorStateList.valueOf(
                                    ContextCompat.getColor(context!!,
                                            R.color
                                                    .grayColor
                                    )
                            )
                    // Each click commits a fresh instance with replace, so whatever sits in
                    // scrollView is removed, even when it is already an ActivitiesFragment.
                    val activitiesFragment =
                            ActivitiesFragment.newInstance()
                    activity?.supportFragmentManager?.beginTransaction()
                            ?.replace(R.id.scrollView, activitiesFragment)
                            ?.commit()
                }
        // The diary tab uses the diaryButton color when selected.
        requireView().findViewById<FloatingActionButton>(R.id.diaryButton).setOnClickListener {
            Log.d("SecondFragment", "diaryButton.setOnClickListener")
            it.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(context!!,
                            R.color
                                    .diaryButton
                    )
            )
            // Graying the other button keeps exactly one tab tinted as selected after each click.
            requireView().findViewById<FloatingActionButton>(R.id.activitiesButton)
                    .backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(context!!,
                            R.color
                                    .grayColor
                    )
            )
            // As with the activities button, every click replaces the scrollView content with a
            // new DiaryFragment.
            val diaryFragment = DiaryFragment.newInstance()
            activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.scrollView, diaryFragment)
                    ?.commit()
        }

    }
}
