/*
 * Completes sign-up for a Firebase user by verifying a phone number over SMS and then creating the
 * user profile. Submit validates the number in the country code picker, blocks touches behind a
 * progress overlay and starts PhoneAuthProvider verification. The callbacks either sign in
 * directly with an automatically obtained credential or show CodeVerifyFragment for manual code
 * entry. After phone sign-in succeeds, the intent's photo is compressed and stored with a new
 * Profile. createProfile then calls the user profile use case, saves the response in the session,
 * logs analytics and opens the home screen for the profile type. Every failure path hides the
 * overlay and restores touch input, and a rejected profile offers retry or sign-out.
 */
package com.mobile.android.kidojo.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.crashlytics.android.Crashlytics
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.fragments.CodeVerifyFragment
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.models.ProfileType
import com.mobile.android.kidojo.models.UserProfileRequest
import com.mobile.android.kidojo.models.UserProfileResponse
import com.mobile.android.kidojo.util.ProfileListener
import com.mobile.android.kidojo.util.UtilFunctions

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_confirm_profile.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.content.Intent

class SendCodeActivity : BaseActivity() {

  private lateinit var auth: FirebaseAuth
  var storedVerificationId: String = ""
  /**
   * Set when submit starts verification. It is read by onCodeSent and createProfile, which only
   * run after that point.
   */
  private lateinit var fullPhoneNumberWithPlus: String
  private lateinit var firebaseUser: FirebaseUser
  var photoUrl: String? = null
  private lateinit var profileType: ProfileType

  /**
   * The callbacks must hide the overlay and clear FLAG_NOT_TOUCHABLE on every outcome. Otherwise
   * the screen stays blocked from the submit step.
   */
  private val callbacks =
    object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

      // Called when a credential is obtained without the user typing the code, so sign-in proceeds
      // straight away.
      override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        Log.d("Phone TAG", "onVerificationCompleted:$credential")
        signInWithPhoneAuthCredential(credential)
      }

      // Only invalid-credential and too-many-requests errors get a toast. Other exceptions are
      // only logged after the overlay is removed.
      override fun onVerificationFailed(e: FirebaseException) {
        Log.w("Phone TAG", "onVerificationFailed", e)
        UtilFunctions.animateView(progress_overlay, View.GONE, 0f, 200)
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        when (e) {
          is FirebaseAuthInvalidCredentialsException -> {
            Toast.makeText(applicationContext,
              "Enter a valid phone number.",
              Toast.LENGTH_SHORT).show()
          }
          is FirebaseTooManyRequestsException -> {
            Toast.makeText(applicationContext,
              "Too Many Requests.",
              Toast.LENGTH_SHORT).show()
          }
        }
      }


      override fun onCodeSent(
        verificationId: String?,
        token: PhoneAuthProvider.ForceResendingToken
      ) {
        // The !! throws if the provider passes a null id.
        Log.d("Phone TAG", "onCodeSent:${verificationId!!}")
        storedVerificationId = verificationId
        resendToken = token
        UtilFunctions.animateView(progress_overlay, View.GONE, 0f, 200)
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // The fragment receives the verification id and profile details directly. It replaces the
        // container under tag "verifyCode", which onBackPressed and the retry dialog look up.
        // commitNow applies the change before this callback returns.
        val fragment =
          CodeVerifyFragment.newInstance(verificationId, fullPhoneNumberWithPlus, firebaseUser,
            profileType.name, photoUrl)
        phoneText.text.clear()
        supportFragmentManager.beginTransaction()
          .replace(R.id.container, fragment, "verifyCode").commitNow()

      }
    }

  var resendToken: PhoneAuthProvider.ForceResendingToken? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_confirm_profile)

    auth = graph.firebaseAuth

    firebaseUser = intent.getParcelableExtra("user")
    photoUrl = intent.getStringExtra("photoUrl")
    // valueOf needs the exact constant name, as written by confirmProfileIntent; any other string
    // throws.
    profileType = ProfileType.valueOf(intent.getStringExtra("profileType"))

    val greetingString = "Welcome ${UtilFunctions.convertToUppercase(firebaseUser.displayName)}"
    Log.d("TAG", greetingString)

    Log.d("PHOTO URL", "photo $photoUrl")
    greeting.text = greetingString
    email.text = firebaseUser.email

    // Links the phone field to the picker, so isValidFullNumber and fullNumberWithPlus combine the
    // chosen country code with the typed digits.
    ccp.registerCarrierNumberEditText(phoneText)

    GlideApp.with(this)
      .load(photoUrl)
      .circleCrop()
      .placeholder(R.drawable.ic_account_circle_black_24dp)
      .into(profile_image)

    ccp.requestFocus()

    submit.setOnClickListener {
      if (!ccp.isValidFullNumber) {
        Toast.makeText(this,
          "Enter a valid phone number.",
          Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      } else {
        // Block touches while the verification request is running
        window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        UtilFunctions.animateView(progress_overlay, View.VISIBLE, 0.4f, 200)
        progress_overlay.bringToFront()
        fullPhoneNumberWithPlus = ccp.fullNumberWithPlus
        // Verification waits up to 120 seconds, with this activity hosting the callbacks.
        PhoneAuthProvider.getInstance()
          .verifyPhoneNumber(ccp.fullNumberWithPlus, 120, TimeUnit.SECONDS, this,
            callbacks)
      }
    }
  }

  /**
   * On success, builds a Profile from the Firebase user's display name, uid, email (forced with
   * !!) and the current time. The photo is uploaded with it.
   */
  private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
    auth.signInWithCredential(credential)
      .addOnCompleteListener(this) { task ->
        if (task.isSuccessful) {
          Log.d("Phone TAG", "signInWithCredential:success")
          val timeStamp = System.currentTimeMillis()
          val profile =
            Profile("",
              firebaseUser.displayName ?: "",
              timeStamp,
              firebaseUser.uid,
              firebaseUser.email!!,
              "",
              "")
          // Glide's submit returns a future sized to 100x100. Its blocking get() is therefore
          // called inside the IO coroutine below.
          val gImageTask = GlideApp.with(this)
            .asBitmap()
            .load(photoUrl)
            .submit(100, 100)
          CoroutineScope(Dispatchers.IO).launch {
            val baos = ByteArrayOutputStream()
            gImageTask.get().compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val imageByteArray = baos.toByteArray()
            // Both outcomes continue to createProfile. The stored photo URL is used on success and
            // an empty string on failure, so a failed photo upload does not stop sign-up.
            graph.firebaseDatabaseHelper.createOrUpdateProfile(
              null,
              imageByteArray,
              profile,
              object : ProfileListener {
                override fun onSuccess(profile: Profile) {
                  createProfile(firebaseUser, profile.photoUrl)
                }

                override fun onFailure() {
                  createProfile(firebaseUser, "")
                }

              })
          }
        } else {
          UtilFunctions.animateView(progress_overlay, View.GONE, 0f, 200)
          window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
          // Sign in failed, display a message and update the UI
          Log.w("Phone TAG",
            "signInWithCredential:failure",
            task.exception)
          Toast.makeText(applicationContext,
            "Unable to create profile. Please Try Again.",
            Toast.LENGTH_SHORT).show()
        }
      }
  }

  /**
   * Sends the profile request on an IO thread with the device id, email, verified phone number,
   * display name, profile type, uid and image URL. It then switches to the main thread to act on
   * the Result.
   */
  fun createProfile(user: FirebaseUser, imageUri: String?) {
    CoroutineScope(Dispatchers.IO).launch {
      Log.d("SendActivity", "send thread - ${Thread.currentThread()}")
      val createProfileUseCase = graph.userProfileUseCase
      val response = createProfileUseCase.createUserProfile(
      UserProfileRequest(
        graph.firebaseDatabaseHelper.getDeviceId(graph.sharedPreferences),
        user.email!!,
        fullPhoneNumberWithPlus,
        firebaseUser.displayName ?: "",
        "",
        profileType,
        user.uid,
        imageUri, null
      )
      )
      withContext(Dispatchers.Main) {
        UtilFunctions.animateView(progress_overlay, View.GONE, 0f, 200)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        when (response) {
          is Result.Success<*> -> {
            Log.d("TAG", "success - ${response}.data")
            Log.d("TAG",
              "profile - ${(response.data as UserProfileResponse).profileType}")
            val success = response.data as UserProfileResponse
            // The response is stored in the session before any home screen is started.
            graph.sessionManager.userProfile = success
            Crashlytics.setUserIdentifier(success.userId)
            Crashlytics.setUserEmail(success.emailAddress)
            graph.firebaseAnalytics.setUserId(success.userId)
            val bundle = Bundle()
            bundle.putString("deviceId", success.deviceId)
            bundle.putString("emailAddress", success.emailAddress)
            bundle.putString("phoneNumber", success.phoneNumber)
            bundle.putString("profileType", success.profileType.name)
            graph.firebaseAnalytics.logEvent("SendCodeSuccess", bundle)
            // PARENT and USER both open homeIntent, and TEACHER opens teachersHomeIntent with the
            // response's teacherId. Any other type only shows a toast, yet finish below still runs
            // in every case.
            when {
              success.profileType == ProfileType.PARENT -> {
                startActivity(homeIntent(user))
              }
              success.profileType == ProfileType.USER -> {
                startActivity(homeIntent(user))
              }
              success.profileType == ProfileType.TEACHER -> {
                startActivity(teachersHomeIntent(
                  (response.data as UserProfileResponse).teacherId, null))
              }
              else -> {
                Toast.makeText(
                  application,
                "Unable to identify profile Type.", Toast.LENGTH_SHORT).show()
              }
            }


            finish()
          }
          is Result.Failure -> {
            Log.d("TAG", "failure - ${response.error.throwable?.message}")
            val bundle = Bundle()
            bundle.putString("emailAddress", user.email!!)
            bundle.putString("phoneNumber", ccp.fullNumberWithPlus)
            graph.firebaseAnalytics.logEvent("SendCodeFailure", bundle)
            // The server's message is shown only if it contains "Email/Mobile number already". A
            // null or different message becomes the generic retry text.
            val failureMessage = response.error.throwable?.message?.let {
              if (it.contains("Email/Mobile number already")) {
                it
              } else {
                "Unable to create profile. Please Try Again."
              }
            } ?: "Unable to create profile. Please Try Again."

            // The dialog cannot be dismissed without a choice. Try Again clears the number and
            // removes the code fragment to return to number entry, and Close signs out and leaves.
            MaterialAlertDialogBuilder(this@SendCodeActivity,
              R.style.AlertDialogTheme)
              .setTitle("We Hit A Snag")
              .setMessage(failureMessage)
              .setPositiveButton("Try Again") { dialog, _ ->
                dialog?.dismiss()
                phoneText.text.clear()
                val fragment =
                  supportFragmentManager.findFragmentByTag("verifyCode")
                fragment?.let {
                  supportFragmentManager.beginTransaction().remove(it).commit()
                }
              }
              .setNegativeButton("Close") { dialog, _ ->
                dialog?.dismiss()
                signOut()
                finish()
              }
              .setCancelable(false)
              .show()
          }
          else -> {
            // Any other Result shows only a generic toast; the overlay was already hidden above.
            Toast.makeText(applicationContext,
              "Unable to create profile. Please Try Again.",
              Toast.LENGTH_SHORT).show()
          }
        }
      }
    }
  }

  /**
   * While the code fragment is showing, back removes it and returns to number entry. Otherwise the
   * screen closes and the user is signed out.
   */
  override fun onBackPressed() {
    val fragment = supportFragmentManager.findFragmentByTag("verifyCode")
    if (fragment == null) {
      super.onBackPressed()
      signOut()
    } else {
      supportFragmentManager.beginTransaction().remove(fragment).commit()
    }
  }

  /**
   * Firebase is signed out only after the Google client sign-out succeeds. If that fails, the
   * failure is only logged and the Firebase session stays.
   */
  fun signOut() {
    val googleSignInClient = graph.googleSignInClient
    googleSignInClient.signOut().addOnCompleteListener {
      if (it.isSuccessful) {
        Log.d("Signout", "Singout suucess.")
        graph.firebaseAuth.signOut()
      } else {
        Log.d("Signout", "Singout fail.${it.exception?.message}")
      }
    }
  }
}

/**
 * If user or its photoUrl is null, the photo extra becomes the text "null", because toString is
 * called on the nullable result.
 */
fun Context.confirmProfileIntent(user: FirebaseUser?, profileType: ProfileType) =
    Intent(this, SendCodeActivity::class.java).apply {
        putExtra("user", user)
        putExtra("photoUrl", user?.photoUrl.toString())
        putExtra("profileType", profileType.toString())
    }
