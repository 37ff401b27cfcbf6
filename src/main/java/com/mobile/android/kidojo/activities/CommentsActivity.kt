/*
 * Shows the comments of one post and lets the user add one. On create it asks
 * graph.firebaseDatabaseHelper for all comments of the intent's postId, then builds a
 * CommentsAdapter over the returned list and scrolls to its end. The send button is enabled only
 * while the field holds non-blank text. A successful send appends the saved comment to the
 * adapter, bumps the post's comment count, records the commenter, updates the post and publishes
 * the result on RxBus. A layout listener keeps the last comment in view when the keyboard shrinks
 * the list. Callers start the screen with the intent built by getCommentsIntent.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.adapter.CommentsAdapter
import com.mobile.android.kidojo.models.Comment
import com.mobile.android.kidojo.models.Post
import com.mobile.android.kidojo.util.RxBus
import kotlinx.android.synthetic.main.activity_comments.*

class CommentsActivity : BaseActivity() {

    // Stays null until getAllComments answers, so the layout listener and the send callback reach
    // it only through safe calls and do nothing before then.
    var adapter: CommentsAdapter? = null
    private var layoutManager: RecyclerView.LayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
            it.title = "Comments"
        }

        // Opens the keyboard on entry and resizes the window instead of panning it, so the list's
        // bottom edge moves up and fires the layout listener below.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        layoutManager = LinearLayoutManager(this)
        commentsCycleView.layoutManager = layoutManager

        // Both extras are set together by getCommentsIntent. After each send the post's comment
        // count and commented users are written back, from this copy when the feed has none.
        val postId = intent.getStringExtra("postId")
        val post = intent.getParcelableExtra<Post>("post")
        progressBar.visibility = View.VISIBLE
        graph.firebaseDatabaseHelper.getAllComments(postId, object : CommentsListener{
            override fun onCommentsAvailable(comments: List<Comment>) {
                Log.d("CommentsActivity", "comments available")
                progressBar.visibility = View.GONE
                // The adapter wraps the loaded list itself, so later adds to adapter.comments
                // change what it shows.
                adapter = CommentsAdapter(application, comments as MutableList<Comment>, graph.firebaseDatabaseHelper, post.authorId)
                commentsCycleView.adapter = adapter
                commentsCycleView.scrollToPosition(comments.size - 1)
            }

            override fun onFailed() {
                TODO("not implemented")
            }

        })

        // When the list shrinks (e.g. the keyboard opens), scroll again after a short delay
        commentsCycleView.addOnLayoutChangeListener(object: View.OnLayoutChangeListener{
            override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Only a shrink counts, e.g. bottom going from 1800 to 1100 as the keyboard opens;
                // when the list grows back nothing scrolls.
                if (bottom < oldBottom) {
                    commentsCycleView.postDelayed(object: Runnable{
                        override fun run() {
                            // The 100 ms delay runs the scroll after the resize; takeIf skips an
                            // empty list, where it - 1 would be -1.
                            adapter?.itemCount?.takeIf { it > 0 }?.let { commentsCycleView.smoothScrollToPosition(it - 1) }
                        }
                    },100)
                }
            }
        })

        commentsEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                Log.d("Comment", "afterTextChanged")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                Log.d("Comment", "beforeTextChanged")

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // isNullOrBlank treats null, "" and "   " alike, so send is enabled only once the
                // text has a non-whitespace character.
                send.isEnabled = !s.isNullOrBlank()
            }

        })

        send.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val text = commentsEditText.text
                if (text != null) {
                    // The click repeats the blank check, so whitespace-only text returns before
                    // any comment is created.
                    if(text.trim().isBlank()){
                        return
                    }
                }
                // The comment is stamped with the current time in milliseconds and the session
                // user's id as its author.
                graph.firebaseDatabaseHelper.createComment(Comment("", postId, commentsEditText.text.toString(), System.currentTimeMillis(), graph.sessionManager.userProfile?.userId!!), object : CreateCommentListener{
                    override fun onCommentCreated(comment: Comment) {
                        Log.d("commentsActivity","comment created")
                        // The saved comment is appended locally instead of reloading the whole
                        // list, once the list has loaded.
                        adapter?.comments?.add(comment)
                        adapter?.let { commentsCycleView.scrollToPosition(it.comments.size - 1) }
                        adapter?.notifyDataSetChanged()
                        commentsEditText.text?.clear()
                        Log.d("Comments activity", ": before"+post.commentsCount)
                        // The feed's live copy of the post is changed and written back whole; the
                        // intent's copy may miss what others did since. Each profile id is
                        // recorded in commentedUsers only once.
                        val post = graph.sessionManager.posts.firstOrNull { it.id == post.id } ?: post
                        post.commentsCount++
                        if(!post.commentedUsers.containsKey(graph.sessionManager.profile?.profileId))
                            post.commentedUsers.put(graph.sessionManager.profile?.profileId!!, true)
                        graph.firebaseDatabaseHelper.updatePost(post, object : NewPostActivity.NewPostListener{
                            override fun onPostSuccess(post: Post) {
                                Log.d("CommentsActivity","Post updated successfully")
                                Log.d("CommentsActivity", ": publish"+post.commentsCount)
                                RxBus.publish(post)
                            }

                            override fun onPostFailure() {
                                // A failed update is only logged; the local count and
                                // commentedUsers changes stay on the object.
                                Log.d("CommentsActivity", "Failed to update Post")
                            }

                        })
                    }

                    override fun onFailed() {
                        // The text is cleared only on success, so after this toast the typed
                        // comment is still in the field.
                        Toast.makeText(application,"Failed to post comment.", Toast.LENGTH_SHORT).show()
                    }
                })
            }

        })
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item?.itemId == android.R.id.home){
            // The home button shows the close icon set in onCreate, and pressing it just finishes
            // this screen.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Callback for getAllComments: either the full list arrives or onFailed is called.
    interface CommentsListener{
        fun onCommentsAvailable(comments: List<Comment>)
        fun onFailed()
    }

    // Callback for createComment; onCommentCreated receives the comment as stored, which is what
    // gets appended locally.
    interface CreateCommentListener{
        fun onCommentCreated(comment: Comment)
        fun onFailed()
    }
}

/**
 * Puts the id and the post under the keys onCreate reads; both must be present for the screen to
 * load and to update the post.
 */
fun Context.getCommentsIntent(postId: String, post: Post) = Intent(this, CommentsActivity::class.java).run {
    putExtra("postId", postId)
    putExtra("post",post)
    this
}
