package com.mobile.android.kidojo.models

// Attendance of one school, identified by its schoolId
data class SchoolAttendance (
    val schoolId: String,
    val teacherResponseList: List<TeacherResponseList>
)
