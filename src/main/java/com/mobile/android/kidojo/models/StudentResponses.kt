/*
 * Pairs one student and parent identifier with that student's DayAttendance value.
 */
package com.mobile.android.kidojo.models

data class StudentResponses(
    val studentId: String,
    val parentId: String,
    val attendance: DayAttendance
)
