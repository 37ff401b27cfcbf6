@file:JvmName("TeacherHomeActivityKt")

package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent

/**
 * Extras read by TeacherHomeActivity; only a null tab or one other than "actions" opens attendance
 * first.
 */
fun Context.teachersHomeIntent(teacherId: String, tab: String?) =
        Intent(this, TeacherHomeActivity::class.java)
                .putExtra("teacherId", teacherId)
                .putExtra("tab", tab)
