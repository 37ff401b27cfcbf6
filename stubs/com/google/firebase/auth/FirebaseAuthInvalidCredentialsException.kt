// Stand-in for Firebase Auth (a sign-in service): a refused credential, code or phone number.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/**
 * Message only; Firebase's version also takes an error code, read by getErrorCode.
 */
class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)
