package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent

/**
 * Starts EventsActivity without any extras.
 */
fun Context.eventsIntent() = Intent(this, EventsActivity::class.java)
