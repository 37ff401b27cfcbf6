/*
 * Shows the signed-in user's profile and saves changes to its name, gender and photo. onCreate
 * fills the views from graph.sessionManager and loads the stored photo from Firebase Storage with
 * Glide. Tapping the photo opens the cropper, whose result comes back through onActivityResult and
 * is uploaded by updateProfilePicture, which reports through a ProfileListener. The save menu item
 * blocks touches and shows a progress bar, then updateProfile sends a UserProfileRequest from a
 * coroutine and restores the window on the main thread. Both the photo and save paths read and
 * write the profile objects held by the session manager.
 */
package com.mobile.android.kidojo.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.signature.MediaStoreSignature
import com.google.firebase.storage.StorageReference
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.models.ProfileType
import com.mobile.android.kidojo.models.UserProfileRequest
import com.mobile.android.kidojo.util.ProfileListener
import com.mobile.android.kidojo.util.UtilFunctions
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extra key under which settingsIntent stores the profile type.
 */
private const val PROFILE_TYPE = "profileType"

/**
 * Builds the intent that opens this screen; the explicit Serializable cast makes the call resolve
 * to the putExtra overload that takes a Serializable.
 */
fun Context.settingsIntent(profileType: ProfileType): Intent =
    Intent(this, SettingsActivity::class.java).apply {
        putExtra(PROFILE_TYPE, profileType as Serializable)
    }

class SettingsActivity : BaseActivity() {
    /**
     * Uri of the last successful crop, set in onActivityResult just before updateProfilePicture
     * uploads it.
     */
    private var resultUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "My Profile"
        }

        val storageReference = graph.firebaseDatabaseHelper.storageReference
        // The photo is stored under profileImages/ followed by the profile id; onSuccess builds
        // the same path again to reload the image after an upload.
        val reference = storageReference.child("profileImages/" + graph.sessionManager.profile?.profileId);
        if (graph.sessionManager.profile?.createDate != null) {
            // Using createDate as the MediaStoreSignature date makes it part of Glide's cache key,
            // so a new createDate forces a fresh fetch instead of a cached bitmap. When createDate
            // is null nothing is loaded and the layout's own image stays.
            GlideApp.with(this).load(reference)
                .signature(
                    MediaStoreSignature(
                        "",
                        graph.sessionManager.profile?.createDate!!,
                        0
                    )
                ).circleCrop().placeholder(R.drawable.ic_account_circle_black_24dp)
                .into(findViewById<ImageView>(R.id.profileImage))
        }
        findViewById<EditText>(R.id.firstNameEdit).setText(UtilFunctions.convertToUppercase(graph.sessionManager.userProfile?.firstName))
        findViewById<EditText>(R.id.lastNameEdit).setText(UtilFunctions.convertToUppercase(graph.sessionManager.userProfile?.lastName))
        findViewById<TextView>(R.id.email).text = graph.sessionManager.userProfile?.emailAddress
        findViewById<TextView>(R.id.mobileNumber).text = graph.sessionManager.userProfile?.phoneNumber

        // The stored gender is matched by exact string through getPosition, which returns -1 for
        // null or any other value; in that case the spinner keeps its first item, Male.
        val items = listOf("Male", "Female")
        val adapter = ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, items)
        findViewById<Spinner>(R.id.genderEdit).adapter = adapter
        val position: Int = adapter.getPosition(graph.sessionManager.userProfile?.gender)
        if (position != -1) {
            findViewById<Spinner>(R.id.genderEdit).setSelection(position)
        }
        findViewById<ImageView>(R.id.profileImage).setOnClickListener {
            // Starts the crop screen for a result under CROP_IMAGE_ACTIVITY_REQUEST_CODE, which
            // onActivityResult checks for.
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f).start(this)
            // The progress bar is shown as soon as cropping starts. It is hidden again on cancel,
            // on a crop error, or when the upload listener reports back.
            findViewById<ProgressBar>(R.id.imageProgressBar).visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            // On RESULT_OK the progress bar stays visible until the upload listener reports. The
            // error code hides it and shows a toast. Any other code, such as the user backing out
            // of the cropper, only hides it.
            if (resultCode == Activity.RESULT_OK) {
                resultUri = result!!.uri
                Log.d("Image", "image - " + result.uri.path)
                updateProfilePicture()
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("Image", "image - " + result!!.error.message)
                findViewById<ProgressBar>(R.id.imageProgressBar).visibility = View.GONE
                Toast.makeText(
                    this,
                    "Failed to update image. Please Try Again.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                findViewById<ProgressBar>(R.id.imageProgressBar).visibility = View.GONE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The profile_settings menu supplies the save item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.profile_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // The action bar's up arrow behaves like the back button.
                onBackPressed()
                true
            }
            R.id.save -> {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                // FLAG_NOT_TOUCHABLE blocks all touches on the window while the save runs.
                // updateProfile clears it when there is no user profile and on both the Success
                // and Failure results.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                updateProfile()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Uploads resultUri as the session profile's new photo. With no profile there is nothing to
     * attach it to, so only the progress bar is hidden.
     */
    private fun updateProfilePicture() {
        if (graph.sessionManager.profile == null) {
            findViewById<ProgressBar>(R.id.imageProgressBar).visibility = View.GONE
            return
        }
        // Stamping createDate with the current time gives the Glide signature a value the old
        // cache entry does not have, so the reloaded photo is fetched again. The stamp is set
        // before the upload and is left in place if onFailure runs.
        graph.sessionManager.profile?.createDate = System.currentTimeMillis()
        graph.firebaseDatabaseHelper.createOrUpdateProfile(
            resultUri,
            null,
            graph.sessionManager.profile!!,
            object :
                ProfileListener {
                override fun onSuccess(profile: Profile) {
                    // Only the cached image URL on userProfile changes; updateProfile later sends
                    // this field as the request's profileImageUrl.
                    graph.sessionManager.userProfile?.apply {
                        profileImageUrl = profile.photoUrl
                    }
                    val storageReference: StorageReference =
                        graph.firebaseDatabaseHelper.storageReference
                            .child("profileImages/" + profile.profileId);

                    // Loading through applicationContext ties the Glide request to the application
                    // rather than to this activity's lifecycle.
                    GlideApp.with(applicationContext).load(storageReference).circleCrop()
                        .signature(
                            MediaStoreSignature(
                                "",
                                profile.createDate,
                                0
                            )
                        )
                        .placeholder(R.drawable.ic_account_circle_black_24dp)
                        .into(findViewById<ImageView>(R.id.profileImage))
                    findViewById<ProgressBar>(R.id.imageProgressBar).visibility = View.GONE
                    Toast.makeText(
                        applicationContext,
                        "Photo Update Successful.",
                        Toast.LENGTH_LONG
                    ).show();
                }

                override fun onFailure() {
                    Toast.makeText(
                        applicationContext,
                        "API error. Failed to update image. Please Try Again.",
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<ProgressBar>(R.id.imageProgressBar).visibility =
                        View.GONE
                }
            })
    }

    private fun updateProfile() {
        val userProfile = graph.sessionManager.userProfile
        // The null-profile return, Success and Failure each move to Dispatchers.Main before they
        // touch the window or the views.
        scope.launch {
            // userProfile is read once before launch, so the request uses that snapshot even if
            // the session changes. Without one there is nothing to save, and the screen is freed.
            userProfile ?: return@launch withContext(Dispatchers.Main) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
            val userProfileUseCase = graph.userProfileUseCase
            // The request mixes fresh screen values (the email text, trimmed first and last names,
            // and the selected gender) with ids, phone, type and image URL taken from the
            // userProfile snapshot.
            val userProfileRequest = UserProfileRequest(
                userProfile.deviceId,
                findViewById<TextView>(R.id.email).text.toString(),
                userProfile.phoneNumber,
                findViewById<EditText>(R.id.firstNameEdit).text.trim().toString(),
                findViewById<EditText>(R.id.lastNameEdit).text.trim().toString(),
                userProfile.profileType,
                userProfile.userId,
                userProfile.profileImageUrl,
                findViewById<Spinner>(R.id.genderEdit).selectedItem.toString()
            )

            val result = userProfileUseCase.updateUserProfile(userProfileRequest)
            if (result is Result.Success<*>) {
                Log.d("TAG", "success")
                // After success only the trimmed first and last names are written back to the
                // session copy; the gender that was sent is not stored there.
                graph.sessionManager.userProfile?.apply {
                    firstName = findViewById<EditText>(R.id.firstNameEdit).text.trim().toString()
                }
                graph.sessionManager.userProfile?.apply {
                    lastName = findViewById<EditText>(R.id.lastNameEdit).text.trim().toString()
                }
                withContext(Dispatchers.Main) {
                    // Clearing the flag gives touch input back to the window before the success
                    // toast is shown.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Toast.makeText(
                        this@SettingsActivity,
                        "Profile updated successfully.",
                        Toast.LENGTH_SHORT
                    ).show();
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            } else if (result is Result.Failure<*>) {
                // On failure the session copy is left untouched, so the edited names exist only in
                // the views.
                Log.d("TAG", "failure")
                // UI work must run on the main thread
                withContext(Dispatchers.Main) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Toast.makeText(
                        this@SettingsActivity,
                        "Failed to update Profile.",
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            }
        }
    }
}
