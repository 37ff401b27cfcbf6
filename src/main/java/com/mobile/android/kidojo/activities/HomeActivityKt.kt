@file:JvmName("HomeActivityKt")

package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent

import com.google.firebase.auth.FirebaseUser

/**
 * The user is put as given, including null, but HomeActivity requires it to be non-null.
 */
fun Context.homeIntent(user: FirebaseUser?): Intent {
    return Intent(this, HomeActivity::class.java).apply {
        putExtra("user", user)
    }
}
