// Stand-in for Firebase Auth (a sign-in service): the outcome of a sign-in.
package com.google.firebase.auth

/**
 * User only; Firebase's AuthResult also gives getAdditionalUserInfo and getCredential.
 */
class AuthResult internal constructor(val user: FirebaseUser?)
