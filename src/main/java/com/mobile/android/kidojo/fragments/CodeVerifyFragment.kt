/*
 * Checks the phone sign-in code the user types, then creates the app's user profile and opens the
 * home screen that matches the profile type. newInstance stores the verification id, phone number,
 * Firebase user, profile type and optional photo URL as arguments, and onViewCreated reads them
 * into fields. Submit checks the code length, blocks touches, shows a progress overlay and signs
 * in with a phone credential. On success a profile record with the photo is saved on an IO
 * coroutine, and its photo URL goes to createProfile, which sends the profile request and then, on
 * the main thread, routes the user or shows an error dialog. Only the sign-in failure branch and
 * createProfile's main-thread block clear FLAG_NOT_TOUCHABLE, so any new exit path must do the
 * same or the window stays unresponsive.
 */
package com.mobile.android.kidojo.fragments

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.crashlytics.android.Crashlytics
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.activities.homeIntent
import com.mobile.android.kidojo.activities.teachersHomeIntent
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.models.ProfileType
import com.mobile.android.kidojo.models.UserProfileRequest
import com.mobile.android.kidojo.util.ProfileListener
import com.mobile.android.kidojo.util.UtilFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException

class CodeVerifyFragment : BaseFragment() {
    private lateinit var viewModel: CodeVerifyViewModel
    /**
     * Set from the arguments in onViewCreated and read again by createProfile for the analytics
     * property and the profile request.
     */
    lateinit var phoneNumber: String
    lateinit var profileType: String
    /**
     * May stay null when the caller passed no photo; it is handed straight to Glide as the image
     * source.
     */
    var photoUrl: String? = null
    /**
     * Reading this before onViewCreated has run throws UninitializedPropertyAccessException,
     * because it is only filled from the parcelable argument.
     */
    lateinit var user: FirebaseUser

    companion object {
        /**
         * The bundle keys must match those read in onViewCreated. Note that the verification id is
         * stored under the key "verificationCode".
         */
        fun newInstance(
                verificationId: String, phoneNumber: String,
                firebaseUser: FirebaseUser, profileType: String,
                photoUrl: String?
        ): CodeVerifyFragment {
            val fragment = CodeVerifyFragment()
            val args = Bundle()
            args.putString("verificationCode", verificationId)
            args.putString("phoneNumber", phoneNumber)
            args.putParcelable("user", firebaseUser)
            args.putString("profileType", profileType)
            args.putString("photoUrl", photoUrl)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.code_verify_fragment, container, false)
        // Returning true consumes every touch on the root view, so taps on empty areas do not
        // reach whatever lies beneath this fragment's layout.
        v.setOnTouchListener { _, _ ->
            true
        }
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(CodeVerifyViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The `!!` throws NullPointerException if the fragment was built without the arguments
        // that newInstance supplies.
        phoneNumber = arguments?.getString("phoneNumber")!!
        profileType = arguments?.getString("profileType")!!
        photoUrl = arguments?.getString("photoUrl")

        requireView().findViewById<TextView>(R.id.enterCodeText).text =
                "Enter the 6-digit code we sent to $phoneNumber"

        // Left nullable here. It is only forced with `!!` when the user presses submit.
        val verificationCode = arguments?.getString("verificationCode")

        user = arguments?.getParcelable("user")!!

        requireView().findViewById<EditText>(R.id.enterCode).requestFocus()

        requireView().findViewById<Button>(R.id.submit).setOnClickListener {
            val codeEditText = requireView().findViewById<EditText>(R.id.enterCode)
            // Only the length is checked. Five characters show a toast and stop here, while any
            // six characters go on to Firebase, which decides whether the code is right.
            if(codeEditText.text.toString().length != 6) {
                Toast.makeText(getApplication(), "Please enter a 6 digit OTP code.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Passing the flag as both value and mask turns on only FLAG_NOT_TOUCHABLE, so the
            // window ignores taps until the flag is cleared later.
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            UtilFunctions.hideSoftKeyboard(activity as Activity)
            val overlayLayout = requireView().findViewById<FrameLayout>(R.id.progress_overlay)
            UtilFunctions.animateView(overlayLayout, View.VISIBLE, 0.4f, 200)
            // Raises the overlay above its sibling views so it covers the form while the request
            // runs.
            requireView().findViewById<FrameLayout>(R.id.progress_overlay)
                .bringToFront()
            // Pairs the verification id from the earlier send step with the typed code. Both are
            // needed to build the credential.
            val credential = PhoneAuthProvider.getCredential(verificationCode!!, codeEditText.text.toString())
            signInWithPhoneAuthCredential(credential)
        }
    }

    /**
     * Passing the activity to addOnCompleteListener ties the listener to that activity, so it is
     * removed when the activity stops. Success starts the photo upload and profile creation;
     * failure restores the form and explains the error.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        graph.firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity!!) { task ->
                    if (task.isSuccessful) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d("Phone TAG", "signInWithCredential:success")
                        Toast.makeText(getApplication(), "Successfully validated code.", Toast.LENGTH_SHORT).show()
                        // Epoch milliseconds at the moment sign-in succeeded, stored as the
                        // profile's last-opened time.
                        val lastOpenedDate = System.currentTimeMillis()
                        val displayName = this.user.displayName ?: ""
                        val userId = this.user.uid
                        // Throws if the signed-in user has no email address. The profile request
                        // in createProfile also forces the email.
                        val emailAddress = this.user.email!!
                        val profile =
                            Profile("", displayName, lastOpenedDate, userId, emailAddress, "", "")
                        // submit returns a FutureTarget for a 100 by 100 bitmap. Its get call
                        // blocks until the load finishes, which is why it is read inside the IO
                        // coroutine.
                        val futureTarget =
                            GlideApp.with(this).asBitmap().load(this.photoUrl).submit(100, 100)

                        CoroutineScope(Dispatchers.IO).launch {
                            val stream = ByteArrayOutputStream()
                            // No photo, or a failed download, leaves the profile without one.
                            val byteArray = try {
                                // Encodes the bitmap as JPEG at quality 100 into the in-memory
                                // stream. ExecutionException is what FutureTarget.get throws when
                                // the load fails.
                                futureTarget.get().compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                stream.toByteArray()
                            } catch (e: ExecutionException) {
                                null
                            }
                            // Both callbacks go on to createProfile, so a failed save still
                            // creates the user profile, only with an empty image URI.
                            graph.firebaseDatabaseHelper.createOrUpdateProfile(null, byteArray, profile, object : ProfileListener {
                                override fun onSuccess(profile: Profile) {
                                    createProfile(user, profile.photoUrl)
                                }

                                override fun onFailure() {
                                    createProfile(user, "")
                                }
                            })
                        }

                    }
                    else {
                        // Undoes the overlay and touch block from the submit handler, so the user
                        // can type a new code.
                        val overlayLayout = requireView().findViewById<FrameLayout>(R.id.progress_overlay)
                        UtilFunctions.animateView(overlayLayout, View.GONE, 0f, 200)
                        activity?.window?.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        // Sign in failed, display a message and update the UI
                        Log.w("Phone TAG", "signInWithCredential:failure", task.exception)
                        val codeEditText = requireView().findViewById<EditText>(R.id.enterCode)
                        // Clears the rejected code so the next attempt starts empty.
                        codeEditText.text.clear()
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            // The verification code entered was invalid
                            Toast.makeText(getApplication(), "Invalid code. Please Try Again.", Toast.LENGTH_SHORT).show()

                        }
                        else {
                            Toast.makeText(getApplication(), "Something went wrong.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }

    /**
     * Sends the profile request off the main thread, then switches to the main thread to update
     * the UI. It is called from the profile-save callbacks with the saved photo URL, or with an
     * empty string if the save failed.
     */
    fun createProfile(user: FirebaseUser, imageUri: String) {
        val scope = CoroutineScope(Dispatchers.IO)
        // Set before the request, so the property is recorded whether or not profile creation
        // succeeds.
        graph.firebaseAnalytics.setUserProperty("phoneNumber", phoneNumber)
        scope.launch {
            Log.d("CodeVerify", "send thread - ${Thread.currentThread()}")
            // Combines the stored device id, the Firebase user's email, display name and uid, the
            // phone number from the arguments and the profile type. ProfileType.valueOf throws
            // IllegalArgumentException if profileType names no enum constant.
            val result = graph.userProfileUseCase.createUserProfile(
                UserProfileRequest(
                    graph.firebaseDatabaseHelper.getDeviceId(graph.sharedPreferences),
                    user.email!!,
                    phoneNumber,
                    user.displayName ?: "",
                    "",
                    ProfileType.valueOf(profileType),
                    user.uid, imageUri,
                    null
                )
            )

            // Views, toasts, dialogs and activity calls below must run on the main thread, so the
            // result is handled there.
            withContext(Dispatchers.Main) {
                val overlayLayout = requireView().findViewById<FrameLayout>(R.id.progress_overlay)
                UtilFunctions.animateView(overlayLayout, View.GONE, 0f, 200)
                activity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                when (result) {
                    is Result.Success -> {
                        Log.d("SendActivity", "send thread1 - ${Thread.currentThread()}")
                        Log.d("TAG", "success - ${result}.data")
                        val response = result.data
                        // Keeps the created profile in the session and tags crash reports and
                        // analytics with its user id before leaving the screen.
                        graph.sessionManager.userProfile = response
                        Crashlytics.setUserIdentifier(response.userId)
                        Crashlytics.setUserEmail(response.emailAddress)
                        graph.firebaseAnalytics.setUserId(response.userId)
                        var bundle = Bundle()
                        bundle.putString("deviceId", response.deviceId)
                        bundle.putString("emailAddress", response.emailAddress)
                        bundle.putString("phoneNumber", response.phoneNumber)
                        bundle.putString("profileType", response.profileType.name)
                        graph.firebaseAnalytics.logEvent("VerifySuccess", bundle)
                        // PARENT and USER both open homeIntent with the Firebase user, TEACHER
                        // opens teachersHomeIntent with the response's teacherId, and any other
                        // type only shows a toast.
                        if (response.profileType == ProfileType.PARENT) {
                            startActivity(activity?.homeIntent(user))
                        } else if (response.profileType == ProfileType.USER) {
                            startActivity(activity?.homeIntent(user))
                        } else if (response.profileType == ProfileType.TEACHER) {
                            startActivity(activity?.teachersHomeIntent(response.teacherId, null))
                        } else {
                            Toast.makeText(
                                getApplication(),
                                "Unable to identify profile Type.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // Runs for every Success outcome, including the unknown-type toast case,
                        // so this activity always closes after a successful request.
                        activity?.finish()
                    }
                    is Result.Failure -> {
                        var bundle = Bundle()
                        bundle.putString("emailAddress", user.email!!)
                        bundle.putString("phoneNumber", phoneNumber)
                        graph.firebaseAnalytics.logEvent("VerifyFailure", bundle)

                        Log.d("TAG", "failure - ${result.error.throwable?.message}")
                        val errorMessage = result.error.throwable?.message
                        var message = "Unable to create profile. Please Try Again."
                        // A server message is shown word for word only when it contains this
                        // phrase. For example, "Email/Mobile number already registered" is shown
                        // as it is, while any other message, or none, gets the generic text.
                        if (errorMessage != null && errorMessage.contains("Email/Mobile number already")) {
                            message = errorMessage
                        }
                        val codeEditText = requireView().findViewById<EditText>(R.id.enterCode)
                        codeEditText.text.clear()
                        // setCancelable(false) keeps the dialog open until the user picks Try
                        // Again or Close.
                        MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
                            .setTitle("We Hit A Snag")
                            .setMessage(message)
                            .setPositiveButton("Try Again") { dialog, which ->
                                dialog?.dismiss()
                                // Removes the fragment registered under the tag "verifyCode". If
                                // this screen was added with that tag, the user leaves the code
                                // screen.
                                val fragment = activity?.supportFragmentManager?.findFragmentByTag("verifyCode")
                                if (fragment != null) {
                                    activity?.supportFragmentManager?.beginTransaction()?.remove(fragment)?.commit()
                                }
                            }
                            .setNegativeButton("Close") { dialog, which ->
                                dialog?.dismiss()
                                // Firebase sign-out runs only after Google sign-out succeeds. The
                                // activity is finished right away, without waiting for either
                                // sign-out.
                                graph.googleSignInClient.signOut().addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        Log.d("Signout", "Singout suucess.")
                                        graph.firebaseAuth.signOut()
                                    } else {
                                        Log.d("Signout", "Singout fail.${task.exception?.message}")
                                    }
                                }
                                activity?.finish()
                            }
                            .setCancelable(false)
                            .show()
                    }
                    else -> {
                        // Handles any Result case other than Success or Failure with a generic
                        // toast. The overlay has already been hidden above.
                        Toast.makeText(
                            context,
                            "Unable to create profile. Please Try Again.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

        }
    }


}
