/*
 * Shows a feed of posts in a list for the user passed in through the fragment arguments.
 * newInstance stores the user under "user", and onViewCreated reads it back, sets up the list and
 * pull-to-refresh, and asks for all posts once. The first load and each refresh share one
 * PostsListener contract: an empty result shows the error view, and any result refills the single
 * adapter the fragment keeps. A refresh reuses only an adapter that a first load already built,
 * and it stops the refresh spinner on success or failure.
 */
package com.mobile.android.kidojo.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.auth.FirebaseUser
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.adapter.GeneralFeedRecyclerAdapter
import com.mobile.android.kidojo.models.Post

import kotlinx.android.synthetic.main.first_fragment.*

class FirstFragment : BaseFragment() {

    // Filled from the "user" argument in onViewCreated, which throws instead of leaving this null.
    private var firebaseUser: FirebaseUser? = null

    private var layoutManager: RecyclerView.LayoutManager? = null
    // Outlives the view, so later loads refill this same adapter instead of building another; it
    // stays null until the first posts arrive.
    private var adapter: GeneralFeedRecyclerAdapter? = null

    private var viewModel: FirstViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.first_fragment, container, false)

        // Consume all touches so they don't reach views underneath
        view.setOnTouchListener { _, _ ->
            true
        }

        return view
    }

    override fun onStart() {
        super.onStart()
    }

    companion object {
        /**
         * The "user" key must match the key read back in onViewCreated.
         */
        fun newInstance(user: FirebaseUser): FirstFragment =
                FirstFragment().apply {
                    val args = Bundle()

                    args.putParcelable("user", user)

                    this.arguments = args
                }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the fragment was built without arguments or without a "user" entry.
        firebaseUser = arguments?.getParcelable<FirebaseUser>("user") ?: throw NullPointerException()

        layoutManager = LinearLayoutManager(activity)

        feed.layoutManager = layoutManager

        // The spinner shown by a pull is turned off only in the getAllPostsRefresh callbacks.
        swipeRefreshLayout.setOnRefreshListener {
            getAllPostsRefresh()
        }

        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(getApplication() as Context, android.R.color.holo_blue_bright),
                ContextCompat.getColor(getApplication() as Context, android.R.color.holo_green_light),
                ContextCompat.getColor(getApplication() as Context, android.R.color.holo_orange_light),
                ContextCompat.getColor(getApplication() as Context, android.R.color.holo_red_light)
        )

        // The result may come after the view is gone, so the callback checks feed before touching
        // any view.
        graph.firebaseDatabaseHelper.getAllPosts(object : PostsListener {
            override fun onPostsAvailable(posts: List<Post>) {
                // The synthetic feed lookup yields null when the fragment has no view, so a late
                // result is dropped.
                if (feed != null) {
                    if (posts.isEmpty()) {
                        error?.visibility = View.VISIBLE
                    } else {
                        error?.visibility = View.GONE
                    }

                    // An empty result gets a fresh mutable list for the adapter; a non-empty one
                    // is passed through as MutableList.
                    val list: MutableList<Post> = if (posts.isEmpty()) mutableListOf() else posts as MutableList<Post>

                    if (adapter == null) {
                        adapter = GeneralFeedRecyclerAdapter(
                                activity as AppCompatActivity,
                                activity,
                                list,
                                graph.sessionManager,
                                graph.firebaseDatabaseHelper,
                                false
                        )

                        feed.adapter = adapter
                    } else {
                        // A view made anew for this fragment gets the adapter it already has.
                        if (feed.adapter == null) feed.adapter = adapter
                        // Clearing first replaces the contents: 3 shown posts followed by a load
                        // of 5 leave 5, not 8.
                        adapter?.clear()
                        adapter?.addAll(posts)
                    }
                }
            }

            override fun onFailed() {}
        })
    }

    private fun getAllPostsRefresh() {
        graph.firebaseDatabaseHelper.getAllPosts(object : PostsListener {
            override fun onPostsAvailable(posts: List<Post>) {
                if (feed != null) {
                    if (posts.isEmpty()) {
                        error?.visibility = View.VISIBLE
                    } else {
                        error?.visibility = View.GONE
                    }

                    // If no first load has built the adapter yet, a refresh only toggles the error
                    // view and drops the posts.
                    adapter?.let {
                        it.clear()
                        it.addAll(posts)
                    }
                }
                // Runs even when feed is null; the ?. skips it when there is no view.
                swipeRefreshLayout?.isRefreshing = false
            }

            override fun onFailed() {
                // A failed load must also stop the spinner, or it keeps spinning.
                swipeRefreshLayout?.isRefreshing = false
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(FirstViewModel::class.java)
    }

    // getAllPosts callers implement this to receive either a list of posts or a failure notice.
    interface PostsListener {
        fun onPostsAvailable(posts: List<Post>)
        fun onFailed()
    }
}
