// Stand-in for Firebase Auth (a sign-in service): a signed-in account, passed between screens as a Parcelable.
package com.google.firebase.auth

import android.net.Uri
import android.os.Parcelable
import android.util.Base64
import com.google.android.gms.tasks.Task
import kotlinx.android.parcel.Parcelize

@Parcelize
class FirebaseUser(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?
) : Parcelable {

    /** A new token each call, naming the user and when it was issued. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = FirebaseAuth.completeOnMain {
        // Not a signed JWT as in Firebase: these claims in URL-safe Base64.
        val claims = "$uid|${email ?: ""}|${System.currentTimeMillis()}"
        GetTokenResult(Base64.encodeToString(claims.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE))
    }
}
