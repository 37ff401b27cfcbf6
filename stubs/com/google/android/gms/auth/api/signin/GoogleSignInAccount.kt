// Stand-in for Google Sign-In's GoogleSignInAccount: the picked account; its idToken is the account as JSON.
package com.google.android.gms.auth.api.signin

import android.net.Uri
import org.json.JSONObject

class GoogleSignInAccount(
    val id: String?,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
    /** Null unless the options asked for an ID token. */
    val idToken: String?
) {

    internal fun toJson(): String = JSONObject().put("id", id).put("email", email)
        .put("displayName", displayName).put("photoUrl", photoUrl?.toString())
        .put("idToken", idToken).toString()

    companion object {
        /** The self-describing ID token: {"email", "displayName", "photoUrl", "id"}. */
        internal fun idTokenOf(id: String, email: String?, displayName: String?, photoUrl: Uri?) =
            JSONObject().put("email", email).put("displayName", displayName)
                .put("photoUrl", photoUrl?.toString()).put("id", id).toString()

        internal fun fromJson(json: String): GoogleSignInAccount {
            val o = JSONObject(json)
            fun str(key: String) = if (o.isNull(key)) null else o.getString(key)
            return GoogleSignInAccount(
                str("id"), str("email"), str("displayName"),
                str("photoUrl")?.let { Uri.parse(it) }, str("idToken")
            )
        }
    }
}
