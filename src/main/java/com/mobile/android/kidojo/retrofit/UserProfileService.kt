/*
 * Declares the Retrofit HTTP endpoints for app users, teachers' students, students, attendance and
 * parents. Each method returns a Deferred for the caller to await. The wrapped Retrofit Response
 * carries the status code and a body parsed into the model type, or Unit where no body is read.
 */
package com.mobile.android.kidojo.retrofit

import com.mobile.android.kidojo.models.Attendance
import com.mobile.android.kidojo.models.ParentProfileResponse
import com.mobile.android.kidojo.models.ParentProfileUpdateRequest
import com.mobile.android.kidojo.models.SchoolAttendance
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.models.TeacherDetails
import com.mobile.android.kidojo.models.UserProfileRequest
import com.mobile.android.kidojo.models.UserProfileResponse

import kotlin.Unit

import kotlinx.coroutines.Deferred

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

//Abstract Service
interface UserProfileService {
    /**
     * Creation and update send the same request model; only the HTTP method differs, and update
     * returns no body.
     */
    @POST("/app-user/")
    fun createUserProfile(@Body userProfile: UserProfileRequest) : Deferred<Response<UserProfileResponse>>

    @PUT("/app-user/")
    fun updateUserProfile(@Body userProfile: UserProfileRequest) : Deferred<Response<Unit>>

    /**
     * Looks the profile up by email, sent as the email_address query parameter.
     */
    @GET("/app-user/user")
    fun getUserProfile(@Query("email_address") emailAddress: String) : Deferred<Response<UserProfileResponse>>

    @GET("/teachers/{teacherId}/students")
    fun getTeacherDetails(@Path("teacherId") teacherId: String) : Deferred<Response<List<TeacherDetails>>>

    @GET("/students/")
    fun getStudents(@Query("parentId") parentId: String) : Deferred<Response<List<Student>>>

    /**
     * The from value becomes a path segment, while schoolId and teacherId travel as query
     * parameters.
     */
    @GET("/attendance/all/{from}")
    fun getSchoolAttendance(@Path("from") from: String, @Query("schoolId") schoolId: String, @Query("teacherId") teacherId: String) : Deferred<Response<SchoolAttendance>>

    @POST("/attendance")
    fun postAttendance(@Body attendance: List<Attendance>) : Deferred<Response<Unit>>

    @GET("/parents/{parentId}")
    fun getParentDetailsByParentId(@Path("parentId") parentId: String) : Deferred<Response<ParentProfileResponse>>

    @PUT("/parents/")
    fun updateParentProfile(@Body parentProfileUpdateRequest: ParentProfileUpdateRequest) : Deferred<Response<Unit>>

    /**
     * Uses POST to a student-specific path and returns the server's copy of the student.
     */
    @POST("/students/{studentId}/")
    fun updateStudent(@Path("studentId") studentId: String, @Body student: Student) : Deferred<Response<Student>>
}
