package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import com.mobile.android.kidojo.models.Post

/**
 * These extra keys must match the ones CommentsActivity reads in onCreate.
 */
fun Context.getCommentsIntent(postId: String, post: Post) = Intent(this, CommentsActivity::class.java).run {
    putExtra("postId", postId)
    putExtra("post",post)
    this
}
