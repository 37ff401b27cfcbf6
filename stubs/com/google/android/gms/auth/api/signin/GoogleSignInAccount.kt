// Stand-in for Google Sign-In's GoogleSignInAccount: the picked account; its idToken is the account as JSON.
package com.google.android.gms.auth.api.signin

import android.net.Uri
import org.json.JSONObject

/**
 * idToken here is plain JSON, not a Google-signed JWT.
 */
class GoogleSignInAccount internal constructor(val idToken: String) {

    companion object {
        /** The self-describing ID token: {"email", "displayName", "photoUrl"}. */
        internal fun idTokenOf(email: String, displayName: String, photoUrl: Uri) =
            JSONObject().put("email", email).put("displayName", displayName)
                .put("photoUrl", photoUrl.toString()).toString()
    }
}
