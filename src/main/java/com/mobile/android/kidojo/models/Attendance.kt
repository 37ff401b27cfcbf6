package com.mobile.android.kidojo.models

// POJO class for the Attendance
data class Attendance (
    val action: String,
    val studentId: String
)
