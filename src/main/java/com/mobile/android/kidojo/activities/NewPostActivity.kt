package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import com.google.firebase.auth.FirebaseUser

/**
 * The user travels as a Parcelable extra under the "user" key.
 */
fun Context.newPostIntent(user: FirebaseUser) = Intent(this, NewPostActivity::class.java).apply {
    putExtra("user", user)
}
