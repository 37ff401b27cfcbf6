@file:JvmName("StudentsActivityKt")

package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent

import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Student

fun Context.studentsActivityIntent(actionType: ActionType, studentsList: List<Student>) =
        Intent(this, StudentsActivity::class.java).apply {
            putExtra("actionType", actionType.name)
            // The list must be an ArrayList at runtime, or this cast throws ClassCastException.
            putParcelableArrayListExtra("students", studentsList as java.util.ArrayList<Student>)
        }
