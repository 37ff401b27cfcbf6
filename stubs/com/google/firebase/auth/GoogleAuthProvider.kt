// Stand-in for Firebase Auth (a sign-in service): credentials from a Google account's idToken.
package com.google.firebase.auth

import android.net.Uri
import com.google.gson.Gson

/**
 * The Google Sign-In stand-in's idToken is a JSON object describing the account:
 * {"email": "...", "displayName": "...", "photoUrl": "..."}; email is required,
 * the others may be missing or null.
 */
object GoogleAuthProvider {

    /**
     * The accessToken is ignored, so a null idToken always fails sign-in here; Firebase also
     * accepts a credential that has only an accessToken.
     */
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleCredential(idToken)

    private class IdToken(val email: String?, val displayName: String?, val photoUrl: String?)

    internal class GoogleCredential(private val idToken: String?) : AuthCredential() {
        fun user(): FirebaseUser {
            val account = try {
                Gson().fromJson(idToken, IdToken::class.java)
            } catch (e: RuntimeException) {
                null
            }
            if (account?.email.isNullOrEmpty()) {
                throw FirebaseAuthInvalidCredentialsException("The Google idToken is malformed.")
            }
            return FirebaseUser(FirebaseAuth.userId("google:${account!!.email}"), account.email,
                account.displayName, account.photoUrl?.let { Uri.parse(it) })
        }
    }
}
