// Stand-in for Google Sign-In's GoogleSignInOptions: the app always asks for the ID token and email, which the picker always returns.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor() {

    class Builder(options: GoogleSignInOptions) {
        /**
         * Arguments are ignored here; the real builder records each request.
         */
        fun requestIdToken(serverClientId: String) = this

        fun requestEmail() = this

        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
