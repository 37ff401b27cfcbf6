package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import com.google.firebase.auth.FirebaseUser
import com.mobile.android.kidojo.models.ProfileType

fun Context.confirmProfileIntent(user: FirebaseUser?, profileType: ProfileType) =
    Intent(this, SendCodeActivity::class.java).apply {
        putExtra("user", user)
        // With a null user or photoUrl, the extra holds the text "null", not null.
        putExtra("photoUrl", user?.photoUrl.toString())
        // Sent as its name string, so the receiver has to parse it back.
        putExtra("profileType", profileType.toString())
    }
