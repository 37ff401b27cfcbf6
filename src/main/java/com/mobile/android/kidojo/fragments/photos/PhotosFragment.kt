/*
 * Lets a teacher post a photo activity for a group of students. The students passed in the
 * arguments appear as removable chips, and the teacher can crop an image and add notes. On submit,
 * the image is uploaded and an activity record is created. The flow runs from the submit listener
 * to saveActivityImage on an IO coroutine, then from onImageSaved to createActivity with this
 * fragment as the ActionListner, and ends in onSuccess or onFailure. resultUri is the shared
 * state: onActivityResult sets it after a crop, submit reads it and onSuccess clears it.
 */
package com.mobile.android.kidojo.fragments.photos

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.activities.teachersHomeIntent
import com.mobile.android.kidojo.common.SaveImageListener
import com.mobile.android.kidojo.fragments.BaseFragment
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.util.ActionListner
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhotosFragment : BaseFragment(), ActionListner {

    companion object {
        /**
         * Stores the students under the "students" key that onViewCreated reads back. The list is
         * cast to ArrayList, so a list of any other runtime type throws ClassCastException here.
         */
        fun newInstance(studentsList: List<Student>): PhotosFragment {
            val fragment = PhotosFragment()
            val arg = Bundle()
            arg.putParcelableArrayList("students", studentsList as ArrayList<Student>)
            fragment.arguments = arg
            return fragment
        }
    }

    private lateinit var viewModel: PhotosViewModel

    /**
     * Null means no image has been cropped yet, and submit then accepts the post only if the notes
     * are not blank.
     */
    var resultUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.title = "Photos"
        val view = inflater.inflate(R.layout.photos_fragment, container, false)
        // Consume all touches so they don't reach views underneath
        view.setOnTouchListener { _, _ -> true }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PhotosViewModel::class.java)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The same list object feeds both the chips and the submit payload, so closing a chip also
        // removes that student from what gets posted.
        val studentsList = if (arguments != null) arguments!!.getParcelableArrayList<Student>("students") else null
        studentsList?.forEach { student ->
            val chip = Chip(context)
            chip.text = "${student.firstName} ${student.lastName}"
            chip.chipIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_account_circle_black_24dp)
            chip.isCloseIconVisible = true
            chip.setChipIconTintResource(R.color.mtrl_chip_close_icon_tint);
            chip.isClickable = true
            chip.isCheckable = false
            requireView().findViewById<ChipGroup>(R.id.chipGroup).addView(chip)
            chip.setOnCloseIconClickListener {
                // This removes the chip view and its student from studentsList, which submit
                // sends.
                requireView().findViewById<ChipGroup>(R.id.chipGroup).removeView(chip)
                studentsList?.remove(student)
            }
        }
        // For example, 14:05 formats as "2:05 PM", so the label reads "Today 2:05 PM". This is the
        // time the view was built, while the posted createDate is taken when the upload finishes.
        val simpleDateFormat = SimpleDateFormat("h:mm a")
        val calendar = Calendar.getInstance()
        val dateTime = simpleDateFormat.format(calendar.time)
        val createdDate = requireView().findViewById<TextView>(R.id.createdDate)
        createdDate.text = "Today $dateTime"

        requireView().findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            val chipGroup = requireView().findViewById<ChipGroup>(R.id.chipGroup)
            // Chip count and studentsList shrink together through the close-icon listener, so an
            // empty group means no students are left to post for.
            if (chipGroup.childCount == 0) {
                Toast.makeText(
                    activity,
                    "Make sure you have selected Student.",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // Either an image or non-blank notes is enough, and notes made only of whitespace
            // count as empty.
            if (resultUri == null && requireView().findViewById<EditText>(R.id.notes).text.isNullOrBlank()) {
                Toast.makeText(
                    activity,
                    "Make sure to add an image or notes.",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // Keeps the progress bar shown and submit disabled until a failure callback or
            // onSuccess ends the flow, which blocks duplicate posts.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = false

            // Maps studentId to firstName and drops students with a null id. Two students with the
            // same id collapse into one entry holding the later name. For example, Ann (id a) and
            // Ben (id b) give {a=Ann, b=Ben}, so studentName becomes "Ann, Ben".
            val studentIds =
                studentsList?.filter { it?.studentId != null }
                    ?.associate { Pair(it.studentId, it.firstName) }
            CoroutineScope(Dispatchers.IO).launch {
                graph.firebaseDatabaseHelper.saveActivityImage(resultUri, object : SaveImageListener {
                    override fun onImageSaved(imageKey: String, imageUri: String) {
                        // Notes are read when the upload callback fires, so text edited during the
                        // upload is included. createdBy throws if no teacher profile is loaded in
                        // the session.
                        graph.firebaseDatabaseHelper.createActivity(
                            Activity(
                                id = "",
                                studentIds = studentIds as Map<String, String>,
                                createDate = System.currentTimeMillis(),
                                notes = requireView().findViewById<EditText>(R.id.notes).text.toString(),
                                activityType = ActionType.PHOTO,
                                activityText = "",
                                imageKey = imageKey,
                                imagePath = imageUri,
                                createdBy = graph.sessionManager.userProfile?.teacherId!!,
                                studentName = studentIds!!.values.joinToString(),
                                status = false
                            ),
                            this@PhotosFragment
                        )
                    }

                    // Restores the controls so the teacher can retry with the same image and
                    // notes.
                    override fun onImageSaveFailed() {
                        Toast.makeText(
                            context,
                            "Failed to post.",
                            Toast.LENGTH_SHORT
                        ).show()
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
                    }
                })
            }
        }

        // Opens the cropper with guidelines on and a zero padding ratio for the initial crop
        // window. The cropped image comes back through onActivityResult.
        requireView().findViewById<ImageButton>(R.id.imageButton).setOnClickListener {
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f)
                .start(context!!, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores every result except the cropper's.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == android.app.Activity.RESULT_OK) {
                resultUri = result.uri
                Log.d("Image", "image - ${result.uri.path}")
                // Swaps the picker button for the preview, so after one successful crop the button
                // no longer shows on this screen.
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.imageButton).visibility = View.GONE
                GlideApp.with(this).load(resultUri).centerCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(requireView().findViewById<ImageView>(R.id.imagePreview))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("Image", "image - ${result.error.message}")
            }
        }
    }

    /**
     * Clears the chosen image, opens the teacher home with the "actions" argument and finishes the
     * host activity so it is not left on the back stack.
     */
    override fun onSuccess(photoActivity: Activity) {
        Log.d("Food fragment", "Success")
        resultUri = null
        Toast.makeText(
            getApplication(),
            "Photo Activity posted successfully.",
            Toast.LENGTH_SHORT
        ).show()
        startActivity(context?.teachersHomeIntent(graph.sessionManager.userProfile?.teacherId!!, "actions"))
        activity?.finish()
    }

    /**
     * Undoes the busy state set by submit. resultUri is kept, so a retry sends the same image
     * again.
     */
    override fun onFailure() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
        Log.d("Food fragment", "Failure")
        Toast.makeText(
            activity,
            "Failed post food updates.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
