/*
 * Shows a student's profile details, taken from the fragment arguments, and lets the user replace
 * the profile picture. Tapping the image opens a cropper whose result comes back through
 * onActivityResult. A cropped image is uploaded through the Firebase helper, and its listener then
 * reloads the image with Glide and saves the student record on a background coroutine. A progress
 * bar is shown when the cropper opens; it is hidden, with a toast where one applies, when the crop
 * is cancelled or fails, the upload fails, or the record update returns Success or Failure.
 */
package com.mobile.android.kidojo.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.signature.MediaStoreSignature
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.common.SaveImageListener
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.util.UtilFunctions
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KidsProfileFragment : BaseFragment() {

    /**
     * Read from the arguments in onViewCreated; after a successful upload its profileImageUrl is
     * changed in place and the same object is passed to updateStudent.
     */
    private var student: Student? = null
    /**
     * The last cropped image URI, set before the upload starts.
     */
    private var resultUri: Uri? = null

    companion object {
        @JvmStatic
        fun newInstance(student: Student) =
            KidsProfileFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("student", student)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_kids_profile, container, false)
        // Consume touch event
        view.setOnTouchListener { _, _ -> true }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null when the arguments lack a student, in which case every text field gets null and no
        // image is loaded.
        student = arguments?.getParcelable("student")
        requireView().findViewById<TextView>(R.id.firstNameEdit).text =
            UtilFunctions.convertToUppercase(student?.firstName)
        requireView().findViewById<TextView>(R.id.lastNameEdit).text =
            UtilFunctions.convertToUppercase(student?.lastName)
        requireView().findViewById<TextView>(R.id.genderEdit).text = student?.gender
        requireView().findViewById<TextView>(R.id.dob).text = student?.dateOfBirth
        requireView().findViewById<TextView>(R.id.section).text = student?.section

        student?.let {
            // The stored value is a key under profileImages/ in Firebase Storage; with no key, the
            // image view keeps whatever the layout gives it.
            if (it.profileImageUrl != null) {
                val storageRef = graph.firebaseDatabaseHelper.storageReference
                val firebaseReference =
                    storageRef.child("profileImages/${it.profileImageUrl}")
                GlideApp.with(this)
                    .load(firebaseReference)
                    .circleCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(requireView().findViewById(R.id.profileImage))
            }
        }

        requireView().findViewById<ImageView>(R.id.profileImage).setOnClickListener {
            // Passing this fragment to start() sends the result to this fragment's
            // onActivityResult with CropImage's request code; a padding ratio of 0 makes the first
            // crop window cover the whole image.
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0.0f)
                .start(context!!, this)

            // Shown right away and kept visible through cropping, upload and the record update.
            requireView().findViewById<ProgressBar>(R.id.imageProgressBar).visibility =
                View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are left to the superclass call alone.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                resultUri = result.uri

                Log.d("Image", "image - ${result.uri.path}")

                updateKidProfilePicture(resultUri!!)

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("Image", "image - ${result.error.message}")
                requireView().findViewById<ProgressBar>(R.id.imageProgressBar).visibility =
                    View.GONE
                Toast.makeText(context, "Failed to update image. Please Try Again.",Toast.LENGTH_SHORT).show()
            } else {
                requireView().findViewById<ProgressBar>(R.id.imageProgressBar).visibility =
                    View.GONE
            }
        }
    }

    private fun updateKidProfilePicture(profileUri: Uri) {
        val firebaseDatabaseHelper = graph.firebaseDatabaseHelper
        val userProfile = graph.sessionManager.userProfile
        // The current image key is passed along with the new URI.
        firebaseDatabaseHelper.saveProfileImage(profileUri,
            student?.profileImageUrl,
            object : SaveImageListener {
                override fun onImageSaved(imageKey: String, imageUri: String) {
                    val storageRef = graph.firebaseDatabaseHelper.storageReference
                    val firebaseReference = storageRef.child("profileImages/${imageKey}")
                    GlideApp.with(context!!)
                        .load(firebaseReference)
                        .circleCrop()
                        .signature(MediaStoreSignature("", System.currentTimeMillis(), 0))
                        .placeholder(R.drawable.ic_account_circle_black_24dp)
                        .into(requireView().findViewById(R.id.profileImage))

                    // Set before the update so the saved record points to the new image.
                    student?.profileImageUrl = imageKey

                    // updateStudent runs on the IO dispatcher, and the view changes switch back to
                    // Main because views may only be touched on the main thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        val result = graph.userProfileUseCase.updateStudent(student!!)
                        if (result is Result.Success) {
                            withContext(Dispatchers.Main) {
                                requireView().findViewById<ProgressBar>(R.id.imageProgressBar).visibility =
                                    View.GONE
                                Toast.makeText(context, "Updated profile image Successfully.",Toast.LENGTH_SHORT).show()
                            }
                        } else if (result is Result.Failure) {
                            withContext(Dispatchers.Main) {
                                requireView().findViewById<ProgressBar>(R.id.imageProgressBar).visibility =
                                    View.GONE
                                Toast.makeText(context, "Failed to update profile image.",Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }

                // On upload failure the student and its stored key stay unchanged and no record
                // update is attempted.
                override fun onImageSaveFailed() {
                    requireView().findViewById<ProgressBar>(R.id.imageProgressBar).visibility =
                        View.GONE
                    Toast.makeText(context, "Failed to update image",Toast.LENGTH_SHORT).show()
                }
            })
    }

}
