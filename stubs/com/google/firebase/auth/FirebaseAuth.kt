// Stand-in for Firebase Auth (a sign-in service): the signed-in user, kept in memory for the process.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * A Google credential signs in the account its idToken describes (see GoogleAuthProvider). A
     * phone credential needs the code sent for its verification id; it keeps the signed-in
     * account (the number is verified for it) or, with none, signs in a user for the number.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = completeOnMain {
        val user = when (credential) {
            is GoogleAuthProvider.GoogleCredential -> credential.user()
            is PhoneAuthCredential -> PhoneAuthProvider.verify(credential).let { phoneNumber ->
                currentUser ?: FirebaseUser(userId("phone:$phoneNumber"), null, null, null)
            }
            else -> throw FirebaseAuthInvalidCredentialsException("Unknown credential.")
        }
        currentUser = user
        AuthResult(user)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance

        /** The same account gets the same 28-character uid each time. */
        internal fun userId(account: String) =
            java.util.UUID.nameUUIDFromBytes(account.toByteArray()).toString().replace("-", "").take(28)

        /** Runs [block] on the main thread and completes the task with its result or exception. */
        internal fun <T> completeOnMain(block: () -> T): Task<T> {
            val source = TaskCompletionSource<T>()
            Handler(Looper.getMainLooper()).post {
                try {
                    source.setResult(block())
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            return source.task
        }
    }
}
