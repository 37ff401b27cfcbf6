// Stand-in for Firebase Auth (a sign-in service): what signInWithCredential accepts.
package com.google.firebase.auth

/**
 * Has no getProvider, unlike Firebase's AuthCredential.
 */
abstract class AuthCredential internal constructor()
