// Stand-in for Firebase Auth (a sign-in service): a verification id with the code the user typed.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String) : AuthCredential()
