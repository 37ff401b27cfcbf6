package com.mobile.android.kidojo.repository

import com.mobile.android.kidojo.models.SchoolAttendance
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.models.TeacherDetails

import java.util.ArrayList

class UserProfileLocalRepository : Repository {
    var students: List<Student> = ArrayList()
    var teacherDetails: List<TeacherDetails> = ArrayList()
    var attendance: SchoolAttendance? = null

    /**
     * Only teacherDetails is reset here; students and attendance keep their previous values.
     */
    override fun clearSession() {
        this.teacherDetails = listOf()
    }
}
