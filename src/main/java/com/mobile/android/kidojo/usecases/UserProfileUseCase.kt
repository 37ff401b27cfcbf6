/*
 * Sits between callers and two repositories. Most methods log the current thread and forward to
 * the remote repository. Students, teacher details and school attendance are instead served from
 * the local repository once a successful fetch has filled it. Nothing here clears that copy, so a
 * cached value stays until something else resets it. getTeacherDetails also fills the attendance
 * cache by calling getSchoolAttendance with the first teacher's ids.
 */
package com.mobile.android.kidojo.usecases

import android.util.Log

import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.models.Attendance
import com.mobile.android.kidojo.models.ParentProfileUpdateRequest
import com.mobile.android.kidojo.models.SchoolAttendance
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.models.TeacherDetails
import com.mobile.android.kidojo.models.UserProfileRequest
import com.mobile.android.kidojo.models.UserProfileResponse
import com.mobile.android.kidojo.repository.UserProfileLocalRepository
import com.mobile.android.kidojo.repository.UserProfileRepository

class UserProfileUseCase(
    private val userProfileRepository: UserProfileRepository,
    private val userProfileLocalRepository: UserProfileLocalRepository
) {

    suspend fun createUserProfile(userProfile: UserProfileRequest): Result<UserProfileResponse> {
        // Each method logs its own name as the tag and the thread it runs on.
        Log.d("createUserProfile", "current - ${Thread.currentThread()}")
        return userProfileRepository.createUserProfile(userProfile)
    }

    suspend fun getUserProfile(emailAddress: String): Result<UserProfileResponse> {
        Log.d("getUserProfile", "current - ${Thread.currentThread()}")
        return userProfileRepository.getUserProfile(emailAddress)
    }

    suspend fun getStudentsByParentId(parentId: String): Result<List<Student>> {
        Log.d("getStudentsByParentId", "current - ${Thread.currentThread()}")
        // The remote fetch happens only while the cache is empty. A failed fetch is returned as
        // it is and leaves the cache empty.
        if (userProfileLocalRepository.students.isEmpty()) {
            val response = userProfileRepository.getStudentsByParentId(parentId) as Result<List<Student>>
            if (response is Result.Success) {
                userProfileLocalRepository.students = response.data
            }
            return response
        }
        // A successful fetch of an empty list leaves the cache empty, so the next call fetches
        // again.
        return Result.Success(userProfileLocalRepository.students)
    }

    suspend fun updateStudent(student: Student): Result<Student> {
        Log.d("updateStudent", "current - ${Thread.currentThread()}")
        // The remote update runs first and its result is returned unchanged; the cached copy is
        // patched whether or not it succeeded.
        val result = userProfileRepository.updateStudent(student) as Result<Student>
        if (userProfileLocalRepository.students.isNotEmpty()) {
            userProfileLocalRepository.students.forEach {
                if (it.studentId == student.studentId) {
                    // Only the profile image URL is copied into the matching cached student.
                    it.profileImageUrl = student.profileImageUrl
                }
            }
        }
        return result
    }

    suspend fun getTeacherDetails(teacherId: String): Result<List<TeacherDetails>> {
        Log.d("getTeacherDetails", "current - ${Thread.currentThread()}")
        // Any non-empty cache is returned whatever teacherId is passed.
        if (userProfileLocalRepository.teacherDetails.isNotEmpty()) {
            return Result.Success(userProfileLocalRepository.teacherDetails)
        }
        val response = userProfileRepository.getTeacherDetails(teacherId) as Result<List<TeacherDetails>>
        // An empty successful list is returned but not cached.
        if (response is Result.Success && response.data.isNotEmpty()) {
            userProfileLocalRepository.teacherDetails =response.data
            val schoolId = response.data[0].schoolId
            val teacherId = response.data[0].teacherId
            // The result is discarded: this only fills the attendance cache with "today" data for
            // the first entry, and nothing is fetched if attendance is already cached.
            getSchoolAttendance("today", schoolId, teacherId)
        }
        return response
    }

    suspend fun postAttendance(attendance: List<Attendance>): Result<Unit> {
        Log.d("postAttendance", "current - ${Thread.currentThread()}")
        return userProfileRepository.postAttendance(attendance)
    }

    suspend fun updateParentProfile(parentProfileUpdateRequest: ParentProfileUpdateRequest) : Result<Unit>{
        Log.d("updateParentProfile", "current - ${Thread.currentThread()}")
        return userProfileRepository.updateParentProfile(parentProfileUpdateRequest)
    }

    suspend fun updateUserProfile(userProfileRequest: UserProfileRequest) : Result<Unit> {
        Log.d("updateUserProfile", "current - ${Thread.currentThread()}")
        return userProfileRepository.updateUserProfile(userProfileRequest)
    }

    suspend fun getSchoolAttendance(from: String, schoolId: String, teacherId: String): Result<SchoolAttendance> {
        Log.d("getSchoolAttendance", "current - ${Thread.currentThread()}")
        // Cached attendance is returned whatever from, schoolId and teacherId are, so the first
        // successful fetch serves every later call.
        if (userProfileLocalRepository.attendance!=null) {
            return Result.Success(userProfileLocalRepository.attendance!!)
        }
        val result = userProfileRepository.getAttendanceForStudents(from, schoolId, teacherId) as Result<SchoolAttendance>
        if (result is Result.Success) {
            userProfileLocalRepository.attendance = result.data
        }
        return result
    }
}
