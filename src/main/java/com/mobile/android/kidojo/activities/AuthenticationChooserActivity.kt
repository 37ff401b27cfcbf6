/*
 * Runs Google sign-in and sends the user to the screen that matches their profile. A click checks
 * Google Play services, disables the button and launches the sign-in intent. onActivityResult
 * saves the ID token to the session and exchanges it for a Firebase credential. On Firebase
 * success, getUserProfile fetches the app profile on an IO coroutine and stores it in the session
 * manager. On the main thread it then starts the confirm-profile or home screen and finishes.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.models.ProfileType
import com.mobile.android.kidojo.util.ProfileListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection

fun Context.authenticationChooserIntent(): Intent {
    return Intent(this, AuthenticationChooserActivity::class.java)
}

class AuthenticationChooserActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication_chooser)
        // Shows the logo cropped to a circle at 350 by 350 pixels, with the account icon as a
        // placeholder until it loads.
        GlideApp.with(this).load(getDrawable(R.drawable.kidojo_logo1))
            .circleCrop().override(350, 350)
            .placeholder(R.drawable.ic_account_circle_black_24dp).into(findViewById<ImageView>(R.id.imageView))

        // The activity is the listener, and onClick dispatches by view id.
        findViewById<SignInButton>(R.id.signInButton).setOnClickListener(this)
        findViewById<SignInButton>(R.id.signInButton).setSize(SignInButton.SIZE_WIDE)
        findViewById<SignInButton>(R.id.signInButton)
            .setColorScheme(SignInButton.COLOR_AUTO)
    }

    /**
     * Returns true only on SUCCESS. Otherwise it shows the library's dialog if the user can
     * resolve the error and returns false, so signIn shows a toast instead.
     */
    private fun checkPlayServices(): Boolean {
        Log.d("Auth acitivity", "checkPlayServices")
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            Log.d("Auth acitivity", "succ")
            if (googleAPI.isUserResolvableError(result)) {
                Log.d("Auth acitivity", "isUserResolvableError")
                googleAPI.getErrorDialog(this, result, 9000).show()
            }
            return false
        }
        return true
    }

    private fun signIn() {
        Log.d("Auth acitivity", "signIn")
        if (checkPlayServices()) {
            // Disabled so a second click can't launch sign-in twice. The ApiException handler and
            // both branches of updateUI enable it again.
            findViewById<SignInButton>(R.id.signInButton).isEnabled = false
            val signInIntent = graph.googleSignInClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        } else {
            Toast.makeText(this, "Please update Google Play services.", Toast.LENGTH_SHORT).show()
        }

    }

    private fun fireBaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Only the ID token is passed; the access-token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        graph.firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(
            this
        ) { task ->
            if (task.isSuccessful) {
                Log.d(TAG, "signInWithCredential:success")
                val user = graph.firebaseAuth.currentUser
                updateUI(user)
            } else {
                Log.d(TAG, task.exception.toString() )
                updateUI(null)
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            try {
                Log.d(TAG, "google sign in success 1234")
                // getResult throws ApiException when sign-in was cancelled or failed, which skips
                // to the catch.
                val account = task.getResult(ApiException::class.java)
                // The token is stored before the Firebase exchange, so the session holds it even
                // if that exchange fails.
                graph.sessionManager.authToken = account?.idToken
                fireBaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Google Sign In failed, update UI appropriately
                Log.w(
                    TAG,
                    "Google sign in failed",
                    e
                )
                findViewById<SignInButton>(R.id.signInButton).isEnabled = true
            }
        }
    }

    private fun updateUI(user: FirebaseUser?) {
        // The button is re-enabled in both branches. On success, the profile lookup continues in
        // the background.
        if(user != null) {
            Toast.makeText(this, "Google Sign In Success.", Toast.LENGTH_SHORT).show()
            getUserProfile(user)
            findViewById<SignInButton>(R.id.signInButton).isEnabled = true
        }
        else{
            findViewById<SignInButton>(R.id.signInButton).isEnabled = true
            Log.d(TAG, "failed")
            Toast.makeText(this, "Google Sing in Failed. Please Try Again.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getUserProfile(user: FirebaseUser){
        // The network call runs on the IO dispatcher. Every UI change and startActivity switches
        // to Main through withContext.
        CoroutineScope(Dispatchers.IO).launch{
            val result = graph.userProfileUseCase.getUserProfile(user.email!!)
            if(result is Result.Success){
                withContext(Dispatchers.Main){
                    val userProfile = result.data
                    graph.sessionManager.userProfile = userProfile
                    // The Firebase profile is fetched only for registered users that have a
                    // userId. Otherwise nothing more is loaded here.
                    if(userProfile.registerUser || userProfile.userId == null){

                    }
                    else{
                        // Save Profile
                        graph.firebaseDatabaseHelper.getUserProfile(userProfile.userId!!, object: ProfileListener{
                            override fun onSuccess(profile: Profile) {
                                // Arrives asynchronously, possibly after this activity has started
                                // the next screen and finished.
                                graph.sessionManager.profile = profile
                            }

                            override fun onFailure() {

                            }
                        })
                    }

                    // registerUser is checked before profileType, so a TEACHER who still has to
                    // register goes to confirmProfileIntent. PARENT and USER share the home
                    // screen.
                    if(userProfile.registerUser)
                        startActivity(confirmProfileIntent(user, userProfile.profileType))
                    else if(userProfile.profileType == ProfileType.PARENT)
                        startActivity(homeIntent(user))
                    else if(userProfile.profileType == ProfileType.USER)
                        startActivity(homeIntent(user))
                    else if(userProfile.profileType == ProfileType.TEACHER) {
                        startActivity(
                            teachersHomeIntent(
                                userProfile.teacherId,
                                null
                            )
                        )
                    }
                    else
                        Toast.makeText(application, "Failed to identify profile.", Toast.LENGTH_SHORT).show()

                    // Runs after every branch above, including the unmatched-type toast, so this
                    // screen always closes once a profile was returned.
                    finish()
                }
            }
            else if(result is Result.Failure){
                Log.d("GetProfile 1234", result.error.throwable?.message)
                withContext(Dispatchers.Main){
                    // A 400 response sends the user to confirm a PARENT profile. Any other failure
                    // only shows a toast and leaves this screen open.
                    if(HttpURLConnection.HTTP_BAD_REQUEST == result.error.responseCode){
                        startActivity(confirmProfileIntent(user, ProfileType.PARENT))
                    }
                    else
                    Toast.makeText(applicationContext, "Failed to connect to server. Please Try Again.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.signInButton -> {
                signIn()
            }
        }
    }

    companion object {
        /**
         * Request code that onActivityResult matches to pick out the sign-in result.
         */
        private const val RC_SIGN_IN = 9001
        private const val TAG = "GoogleActivity"
    }
}
