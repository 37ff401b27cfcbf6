/*
 * Keeps students, teacher details and school attendance in memory between fetches; clearSession
 * sets the lists back to empty and attendance to null.
 */
package com.mobile.android.kidojo.repository

import com.mobile.android.kidojo.models.SchoolAttendance
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.models.TeacherDetails

import java.util.ArrayList

class UserProfileLocalRepository : Repository {
    var students: List<Student> = ArrayList()
    var teacherDetails: List<TeacherDetails> = ArrayList()
    /**
     * Null means no attendance has been stored since creation or the last clearSession.
     */
    var attendance: SchoolAttendance? = null

    /**
     * Forgets every cached list, so the next user's data is fetched anew.
     */
    override fun clearSession() {
        this.teacherDetails = listOf()
        this.students = listOf()
        this.attendance = null
    }
}
