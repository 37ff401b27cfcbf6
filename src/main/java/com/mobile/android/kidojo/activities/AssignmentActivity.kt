package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent

/**
 * Builds an explicit Intent for AssignmentActivity with no extras.
 */
fun Context.assignmentIntent(): Intent {
    return Intent(this, AssignmentActivity::class.java)
}
