package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent

/**
 * Opens KidsProfileActivity with no extras, so that screen needs no input.
 */
fun Context.getKidsProfileIntent() = Intent(this, KidsProfileActivity::class.java)
