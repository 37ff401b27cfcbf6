// Stand-in for Firebase Auth phone sign-in (a sign-in service): "sends" a code the run can read.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * No SMS goes out: the 6-digit code is logged (tag PhoneAuthProvider) and kept in [lastSentCode].
 */
class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)

        /**
         * Firebase's callbacks also include onCodeAutoRetrievalTimeOut, which this class lacks and
         * never calls.
         */
        open fun onCodeSent(verificationId: String?, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    /** Calls back on the main thread: onCodeSent, or onVerificationFailed for a malformed number. */
    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks
    ) {
        /**
         * The timeout, unit and activity are ignored, and onVerificationCompleted is never called
         * here; Firebase may complete verification itself, through instant validation or SMS
         * auto-retrieval.
         */
        Handler(Looper.getMainLooper()).post {
            if (!phoneNumber.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
                callbacks.onVerificationFailed(
                    FirebaseAuthInvalidCredentialsException("Invalid phone number: $phoneNumber"))
                return@post
            }
            val verificationId = UUID.randomUUID().toString()
            val code = String.format("%06d", random.nextInt(1000000))
            sent[verificationId] = phoneNumber to code
            lastSentCode = code
            Log.i(TAG, "Verification code for $phoneNumber: $code")
            callbacks.onCodeSent(verificationId, ForceResendingToken())
        }
    }

    companion object {
        private const val TAG = "PhoneAuthProvider"
        private val instance = PhoneAuthProvider()
        private val random = SecureRandom()
        /** verificationId -> (phone number, code). */
        private val sent = ConcurrentHashMap<String, Pair<String, String>>()

        /** The code of the latest verifyPhoneNumber, as the SMS would have carried it. */
        @Volatile
        var lastSentCode: String? = null
            private set

        fun getInstance(): PhoneAuthProvider = instance

        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)

        /** The verified phone number, or FirebaseAuthInvalidCredentialsException. */
        internal fun verify(credential: PhoneAuthCredential): String {
            val (phoneNumber, code) = sent[credential.verificationId]
                ?: throw FirebaseAuthInvalidCredentialsException("Unknown verification id.")
            if (credential.smsCode != code) {
                throw FirebaseAuthInvalidCredentialsException("The verification code is invalid.")
            }
            return phoneNumber
        }
    }
}
