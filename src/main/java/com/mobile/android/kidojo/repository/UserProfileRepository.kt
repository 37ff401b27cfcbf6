/*
 * Turns each remote call for user profiles, students, teachers, attendance and parents into a
 * Result for the layers above. Every method follows the same path: log the thread, wait for the
 * service call, then map a 2xx response to Success and any other status to Failure carrying the
 * HTTP code. The repository keeps no state besides the injected service, so its methods need no
 * particular call order.
 */
package com.mobile.android.kidojo.repository

import android.util.Log

import com.mobile.android.kidojo.common.Error
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.models.Attendance
import com.mobile.android.kidojo.models.ParentProfileResponse
import com.mobile.android.kidojo.models.ParentProfileUpdateRequest
import com.mobile.android.kidojo.models.SchoolAttendance
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.models.TeacherDetails
import com.mobile.android.kidojo.models.UserProfileRequest
import com.mobile.android.kidojo.models.UserProfileResponse
import com.mobile.android.kidojo.retrofit.UserProfileService

import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Wraps each UserProfileService call so callers always get a Result. Any Exception raised while
 * calling or reading the response becomes a Failure instead of propagating, except the caller's
 * cancellation.
 */
class UserProfileRepository constructor(private val userProfileService: UserProfileService) {
    suspend fun createUserProfile(userProfile: UserProfileRequest): Result<UserProfileResponse> {
        // The log line is written before and after the await, so the two entries show which thread
        // the coroutine runs on before and after it suspends.
        Log.d("createUserProfile", "current - ${Thread.currentThread()}")
        return try {
            val response = userProfileService.createUserProfile(userProfile).await()
            Log.d("createUserProfile", "current1 - ${Thread.currentThread()}")
            if (response.isSuccessful) {
                // The !! turns a successful response with no body into a NullPointerException. The
                // catch below then converts it into a Failure built only from the exception
                // message.
                Result.Success(response.body()!!)
            } else {
                // The server reports the failure reason in the "message" field of the error body
                val jsonObject = JSONObject(response.errorBody()?.string())
                // If the error body is not a JSON object, or it has no message field, JSONObject
                // or getString throws. That exception lands in the catch, so the resulting Failure
                // loses the HTTP status code.
                Result.Failure(Error(code = response.code(), cause = Throwable(jsonObject.getString("message"))))
            }
        } catch(ex: Exception) {
            // Rethrowing keeps coroutine cancellation working. CancellationException is an
            // Exception, so without this line a cancelled call would be swallowed and returned as
            // an ordinary Failure.
            if (ex is CancellationException) throw ex
            // Network, parsing and null-body errors all end here. Only the message text is kept,
            // so the exception type and stack trace are dropped.
            Result.Failure(Error(cause = Throwable(ex.message)))
        }

    }
    /**
     * Unlike createUserProfile, this method never reads the error body for failures and uses
     * response.message(), the reason text of the HTTP status line. For example, a 404 yields a
     * Failure with code 404 and that reason text.
     */
    suspend fun getUserProfile(emailAddress: String): Result<UserProfileResponse> {
        Log.d("getUserProfile", "current - ${Thread.currentThread()}")

        return try {
            val response = userProfileService.getUserProfile(emailAddress).await()
            Log.d("getUserProfile", "current1 - ${Thread.currentThread()}")
            if (response.isSuccessful) {
                Result.Success(response.body()!!)
            } else {
                Result.Failure(Error(code = response.code(), cause = Throwable(response.message())))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            Result.Failure(Error(cause = Throwable(ex.message)))
        }
    }

    /**
     * The declared list type is nullable, yet a Success always holds a non-null list because of
     * the !! on the body.
     */
    suspend fun getStudentsByParentId(parentId: String): Result<List<Student>?> {

        Log.d("getStudentsByParentId", "current - ${Thread.currentThread()}")

        return try {
            val response = userProfileService.getStudents(parentId).await()
            Log.d("getStudentsByParentId", "current1 - ${Thread.currentThread()}")
            if (response.isSuccessful) {
                Result.Success(response.body()!!)
            } else {
                Result.Failure(Error(code = response.code(), cause = Throwable(response.message())))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            Result.Failure(Error(cause = Throwable(ex.message)))
        }

    }

    suspend fun updateStudent(student: Student) : Result<Student?>{
        Log.d("updateStudent", "current - ${Thread.currentThread()}")

        return try {
            // studentId goes into the request while the whole student object is sent along with
            // it, so both come from the same instance and must agree.
            val response = userProfileService.updateStudent(student.studentId,student).await()
            Log.d("updateStudent", "current1 - ${Thread.currentThread()}")
            if (response.isSuccessful) {
                Result.Success(response.body()!!)
            } else {
                Result.Failure(Error(code = response.code(), cause = Throwable(response.message())))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            Result.Failure(Error(cause = Throwable(ex.message)))
        }
    }

    /**
     * The result is a list even though it is looked up by a single teacherId. The body is passed
     * through unchanged.
     */
    suspend fun getTeacherDetails(teacherId: String): Result<List<TeacherDetails>?> {
        Log.d("getTeacherDetails", "current - ${Thread.currentThread()}")

        return try {
            val response =  userProfileService.getTeacherDetails(teacherId).await()
            if (response.isSuccessful) {
                Result.Success(response.body()!!)
            } else {
                Result.Failure(Error(code = response.code(), cause = Throwable(response.message())))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            Result.Failure(Error(cause = Throwable(ex.message)))
        }
    }

    /**
     * The response body is never read, so a 2xx with an empty body, such as a 204, still yields
     * Success(Unit).
     */
    suspend fun postAttendance(attendance: List<Attendance>): Result<Unit> {
        Log.d("postAttendance", "current - ${Thread.currentThread()}")
        return try {
            val response = userProfileService.postAttendance(attendance).await()

            if (response.isSuccessful) {
                Log.d("postAttendance", "success - ${Thread.currentThread()}")
                Result.Success(Unit)
            } else {
                Log.d("postAttendance", "Failed - ${Thread.currentThread()}")
                Result.Failure(Error(code = response.code(), cause = Throwable(response.message())))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            Result.Failure(Error(cause = Throwable(ex.message)))
        }
    }

    /**
     * As in postAttendance, only the status matters here, and any 2xx counts as done.
     */
    suspend fun updateParentProfile(parentProfileUpdateRequest: ParentProfileUpdateRequest): Result<Unit> {
        Log.d("updateParentProfile", "current - ${Thread.currentThread()}")
        return try {
            val response = userProfileService.updateParentProfile(parentProfileUpdateRequest).await()
            if (response.isSuccessful) {
                Result.Success(Unit)
            } else {
                Result.Failure(Error(code = response.code(), cause = Throwable(response.message())))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            Result.Failure(Error(cause = Throwable(ex.message)))
        }
    }

    /**
     * This shares UserProfileRequest with createUserProfile but reports errors from the status
     * line rather than from the JSON error body.
     */
    suspend fun updateUserProfile(userProfile: UserProfileRequest): Result<Unit> {
        Log.d("updateUserProfile", "current - ${Thread.currentThread()}")
        return try {
            val response = userProfileService.updateUserProfile(userProfile).await()
            if (response.isSuccessful) {
                Result.Success(Unit)
            } else {
                Result.Failure(Error(code = response.code(), cause = Throwable(response.message())))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            Result.Failure(Error(cause = Throwable(ex.message)))
        }
    }

    suspend fun getAttendanceForStudents(from: String, schoolId: String, teacherId: String): Result<SchoolAttendance?> {
        Log.d("AttenForStudents", "current - ${Thread.currentThread()}")
        return try {
            // The arguments are forwarded by position in the order from, schoolId, teacherId. All
            // three are strings, so the compiler would not catch two of them swapped at a call
            // site.
            val response = userProfileService.getSchoolAttendance(from, schoolId, teacherId).await()
            if (response.isSuccessful) {
                Result.Success(response.body()!!)
            } else {
                Result.Failure(Error(code = response.code(), cause = Throwable(response.message())))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            Result.Failure(Error(cause = Throwable(ex.message)))
        }
    }

    /**
     * The return type is non-nullable. A missing body still becomes a Failure through the !! and
     * the catch.
     */
    suspend fun getParentDetailsByParentId(parentId: String): Result<ParentProfileResponse> {
        Log.d("getParentDByParentId", "current - ${Thread.currentThread()}")
        return try {
            val response = userProfileService.getParentDetailsByParentId(parentId).await()
            if (response.isSuccessful) {
                Result.Success(response.body()!!)
            } else {
                Result.Failure(Error(code = response.code(), cause = Throwable(response.message())))
            }
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            Result.Failure(Error(cause = Throwable(ex.message)))
        }
    }

}
