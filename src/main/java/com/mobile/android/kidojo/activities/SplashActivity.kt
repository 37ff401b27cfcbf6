/*
 * Decides where the app goes at launch. It shows the logo, checks connectivity, refreshes the
 * signed-in user's ID token, and then either sends the user to authentication after a short delay
 * or loads their profile and opens the matching screen. onCreate runs the checks, and
 * goToAuthentication and getUserProfile are its two exits. The token and the profile response are
 * stored on graph.sessionManager before the next screen starts. The offline retry relaunches this
 * activity, while the server retry calls getUserProfile again.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseUser
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.models.ProfileType
import com.mobile.android.kidojo.models.UserProfileResponse
import com.mobile.android.kidojo.util.ProfileListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_started)

        val imageView = findViewById<ImageView>(R.id.introImage)

        GlideApp.with(this)
            .load(getDrawable(R.drawable.kidojo_logo1))
            .placeholder(R.drawable.ic_account_circle_black_24dp)
            .into(imageView)

        Log.d("Auth acitivity", "onStart")
        val currentUser = graph.firebaseAuth.currentUser
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // A null activeNetworkInfo, meaning no network at all, counts as offline through the ?:
        // false default. The return below stops any token or profile work while offline.
        if (!(activeNetwork?.isConnected ?: false)) {
            MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                .setTitle("No internet connection")
                .setMessage("Hmm... it looks like you're offline.")
                .setPositiveButton("Try Again") { dialog, _ ->
                    dialog?.dismiss()
                    // Finishing and then starting a fresh SplashActivity reruns onCreate, so the
                    // connectivity check happens again from scratch.
                    finish()
                    startActivity(Intent(this, SplashActivity::class.java))
                }
                .setNegativeButton("Close") { dialog, _ ->
                    dialog?.dismiss()
                    finish()
                }
                .setCancelable(false)
                .show()
            return
        }
        if (currentUser != null) {
            // Passing true forces a fresh token from the server rather than a cached one. A failed
            // task or a null result falls back to authentication.
            currentUser.getIdToken(true)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        graph.sessionManager.authToken = task.result?.token
                        val user = graph.firebaseAuth.currentUser
                        // A non-empty email is required because getUserProfile passes it to the
                        // profile request with !!.
                        if (user != null && !user.email.isNullOrEmpty()) {
                            getUserProfile(user)
                        } else {
                            goToAuthentication()
                        }
                    } else {
                        goToAuthentication()
                    }
                }
        } else {
            goToAuthentication()
        }
    }

    fun goToAuthentication() {
        // The 2000 ms delay keeps the splash visible before switching screens. Handler() binds to
        // the calling thread's looper, and every caller here is on the main thread.
        Handler().postDelayed({
            startActivity(authenticationChooserIntent())
            finish()
        }, 2000)
    }

    fun getUserProfile(user: FirebaseUser) {
        // The profile request runs on the IO dispatcher; all screen and session work switches back
        // to Main. Leaving the screen cancels it.
        scope.launch {
            when (val result = graph.userProfileUseCase.getUserProfile(user.email!!)) {
                is Result.Success -> {
                    withContext(Dispatchers.Main) {
                        val data: UserProfileResponse = result.data
                        graph.sessionManager.userProfile = data
                        // The database profile is fetched only for already-registered users that
                        // have a userId. The fetch is asynchronous, so sessionManager.profile may
                        // be filled after the next screen has started. onFailure leaves it
                        // unchanged.
                        if (data.registerUser == false && data.userId != null) {
                            graph.firebaseDatabaseHelper.getUserProfile(
                                data.userId,
                                object : ProfileListener {
                                    override fun onSuccess(profile: Profile) {
                                        graph.sessionManager.profile = profile
                                    }

                                    override fun onFailure() {

                                    }

                                })

                        }
                        // These identifiers are set for every successful response, whether the
                        // user is new or registered, before navigation.
                        Crashlytics.setUserIdentifier(data.userId)
                        Crashlytics.setUserEmail(data.emailAddress)
                        // registerUser == true sends the user to profile confirmation with their
                        // profileType. A false or null value takes the routing branch below.
                        if (data.registerUser == true) {
                            startActivity(
                                confirmProfileIntent(user,
                                    data.profileType
                                )
                            )
                        } else {
                            // PARENT and USER both open homeIntent. TEACHER opens the teacher home
                            // with teacherId. A null or any other type only shows the toast.
                            if (data.profileType == ProfileType.PARENT) {
                                startActivity(homeIntent(user))
                            } else if (data.profileType == ProfileType.TEACHER) {
                                startActivity(
                                    teachersHomeIntent(
                                        data.teacherId, null)
                                )
                            } else if (data.profileType == ProfileType.USER) {
                                startActivity(homeIntent(user))
                            } else {
                                Toast.makeText(
                                    application,
                                    "Could not identify the profile",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        // This runs on every success branch, including an unidentified profile
                        // type, so the splash closes even when no screen was started.
                        finish()
                    }
                }
                is Result.Failure -> {
                    withContext(Dispatchers.Main) {
                        val responseCode = result.error.responseCode
                        // A 400 response is treated as a user the server cannot serve, so it leads
                        // to authentication. Any other failure code shows the retry dialog.
                        if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {
                            goToAuthentication()
                        } else {
                            MaterialAlertDialogBuilder(
                                this@SplashActivity,
                                R.style.AlertDialogTheme
                            )
                                .setTitle("We Hit A Snag")
                                .setMessage("We are unable to connect to server.")
                                .setPositiveButton("Try Again") { dialog, _ ->
                                    dialog?.dismiss()
                                    // Try Again calls getUserProfile with the same user, which
                                    // launches a new request on scope.
                                    getUserProfile(user)
                                }
                                .setNegativeButton("Close") { dialog, _ ->
                                    dialog?.dismiss()
                                    finish()
                                }
                                .setCancelable(false)
                                .show()
                        }
                    }
                }
            }
        }
    }

}
