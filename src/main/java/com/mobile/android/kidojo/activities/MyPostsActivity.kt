/*
 * Lists the posts written by the signed-in user and supports pull-to-refresh. If the session has
 * no user id, onCreate shows a toast and stops before it wires refresh or fetches anything. The
 * first result from getAllPostsByUser sorts a copy of the posts and creates a
 * GeneralFeedRecyclerAdapter. Later results, from the same listener or from getAllPostsRefresh,
 * clear that adapter and add the new posts without sorting. A refresh stops the swipe spinner on
 * both success and failure.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.adapter.GeneralFeedRecyclerAdapter
import com.mobile.android.kidojo.fragments.FirstFragment
import com.mobile.android.kidojo.models.Post
import kotlinx.android.synthetic.main.activity_my_posts.*

class MyPostsActivity : BaseActivity() {

    private var layoutManager: RecyclerView.LayoutManager? = null
    private var adapter: GeneralFeedRecyclerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_posts)


        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
            title = "My Posts"
        }

        val context = this

        layoutManager = LinearLayoutManager(context)
        feed.layoutManager = layoutManager


        val userId = graph.sessionManager.userProfile?.userId

        // Returning here also skips registering the refresh listener, so pulling to refresh does
        // nothing without a user id.
        if(userId==null) {
            Toast.makeText(context, "Unable to get posts", Toast.LENGTH_SHORT).show()
            return
        }

        swipeRefreshLayout.setOnRefreshListener {
            getAllPostsRefresh()
        }

        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(context, android.R.color.holo_blue_bright),
                ContextCompat.getColor(context, android.R.color.holo_green_light),
                ContextCompat.getColor(context, android.R.color.holo_orange_light),
                ContextCompat.getColor(context, android.R.color.holo_red_light)
        )

        // The database helper may call this listener more than once. The adapter null check below
        // decides between building the list and refilling it in place.
        val postsListener = object : FirstFragment.PostsListener {
            override fun onFailed() {
                Toast.makeText(application, "Unable to get posts.", Toast.LENGTH_SHORT).show()
            }

            override fun onPostsAvailable(posts: List<Post>) {
                // The synthetic view lookup yields null once the layout is gone. A result that
                // arrives after that point is dropped.
                if (feed == null) return

                if (adapter == null) {
                    val temp = ArrayList<Post>()
                    temp.addAll(posts)
                    // Posts use their natural ordering. Only this first load sorts; later loads
                    // pass the posts to the adapter in the order received.
                    temp.sort()
                    adapter =
                        GeneralFeedRecyclerAdapter(
                            this@MyPostsActivity,
                            this@MyPostsActivity,
                            temp,
                            graph.sessionManager,
                            graph.firebaseDatabaseHelper,
                            true 
                        )

                    feed.adapter = adapter
                } else {
                    Log.d("MyPosts","feed is null.")
                    // The existing adapter is refilled, so the RecyclerView keeps the same adapter
                    // instance.
                    adapter?.apply {
                        clear()
                        addAll(posts)
                    }
                }

            }
        }

        graph.firebaseDatabaseHelper.getAllPostsByUser(userId,postsListener)

    }

    // Fetches the user's posts again for the swipe gesture. The userId is forced with !!, which
    // relies on onCreate having registered this path only after it found a non-null id.
    private fun getAllPostsRefresh() {

        val firebaseDatabaseHelper = graph.firebaseDatabaseHelper

        firebaseDatabaseHelper.getAllPostsByUser(graph.sessionManager.userProfile?.userId!!,object : FirstFragment.PostsListener{
            override fun onFailed() {
                Toast.makeText(application, "Unable to Refresh posts.", Toast.LENGTH_SHORT).show()
                swipeRefreshLayout.isRefreshing = false
            }

            override fun onPostsAvailable(posts: List<Post>) {
                // The spinner is stopped before the feed check, so it stops even when the result
                // is discarded.
                swipeRefreshLayout.isRefreshing = false
                if(posts.isEmpty()) {

                }
                if (feed == null) return
                // If the first load has not produced an adapter yet, this refresh result is
                // dropped.
                adapter?.apply {
                    clear()
                    addAll(posts)
                }
            }
        })
    }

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
 * Carries no extras; the screen reads everything it needs from the session.
 */
fun Context.getMyPostsIntent() = Intent(this, MyPostsActivity::class.java)
