package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent

/**
 * Opens NoticesActivity with no extras, so that screen needs no input.
 */
fun Context.noticesIntent() = Intent(this, NoticesActivity::class.java)
