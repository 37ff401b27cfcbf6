// Stand-in for Firebase Auth (a sign-in service): an ID token for the signed-in user.
package com.google.firebase.auth

/**
 * Token only; Firebase's GetTokenResult also gives claims and expiry.
 */
class GetTokenResult internal constructor(val token: String?)
