/*
 * Builds a screen where a teacher posts an event activity for the students passed in as arguments.
 * It shows one chip per student, lets the user crop an image through the cropper library, and on
 * submit checks that a student remains and that an image or a note exists. Submission first saves
 * the image through the Firebase helper from an IO coroutine, then creates the Activity record
 * with this fragment as the ActionListner. Its onSuccess or onFailure callback ends the flow. The
 * cropped image URI is held in resultUri between onActivityResult and submit.
 */
package com.mobile.android.kidojo.fragments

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
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.util.ActionListner
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventFragment : BaseFragment(), ActionListner {

    private lateinit var viewModel: EventViewModel
    /**
     * Set by onActivityResult after a successful crop and cleared in onSuccess. While it is null,
     * submit requires a non-blank note instead.
     */
    var resultUri: Uri? = null

    companion object {
        /**
         * The passed list must be an ArrayList at runtime, or the cast throws ClassCastException.
         */
        fun newInstance(studentsList: List<Student>) = EventFragment().apply {
            val bundle = Bundle()
            bundle.putParcelableArrayList("students", studentsList as ArrayList<Student>)
            arguments = bundle
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.title = "Events"
        val view = inflater.inflate(R.layout.event_fragment, container, false)
        // Consume touches so they don't reach views underneath
        view.setOnTouchListener { v, event -> true }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment. EventViewModel holds no state, so nothing here reads it.
        viewModel = ViewModelProviders.of(this).get(EventViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The close-icon handlers shrink this same mutable list, and submit later reads it to
        // build the student names.
        val list = arguments?.getParcelableArrayList<Student>("students")
        // One removable chip per student. Closing a chip removes it from the group and its student
        // from the list that submit sends.
        list?.forEach { student ->
            val chip = Chip(context)
            chip.text = "${student.firstName} ${student.lastName}"
            chip.chipIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_account_circle_black_24dp)
            chip.isCloseIconVisible = true
            chip.setChipIconTintResource(R.color.mtrl_chip_close_icon_tint)
            chip.isClickable = true
            chip.isCheckable = false
            requireView().findViewById<ChipGroup>(R.id.eventStudents).addView(chip)
            chip.setOnCloseIconClickListener {
                requireView().findViewById<ChipGroup>(R.id.eventStudents).removeView(chip)
                list?.remove(student)
            }
        }

        // The pattern "h:mm a" gives, for example, "3:05 PM", so the label reads "Today 3:05 PM".
        // It is set once when the view is created, not at submit time.
        val sdf = SimpleDateFormat("h:mm a")
        val calendar = Calendar.getInstance()
        val currentDateTime = sdf.format(calendar.time)
        requireView().findViewById<TextView>(R.id.eventCreatedDate).text = "Today $currentDateTime"

        requireView().findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            // Counts chips rather than list entries. The close handler shrinks the chips and the
            // list together, so both stay in step.
            if (requireView().findViewById<ChipGroup>(R.id.eventStudents).childCount == 0) {
                Toast.makeText(activity, "Make sure you have selected Student.", Toast.LENGTH_SHORT)

                    .show()
                return@setOnClickListener
            }
            // Either an image or a note is enough. A note of only whitespace counts as blank.
            if (resultUri == null && requireView().findViewById<EditText>(R.id.notes).text.isBlank()) {
                Toast.makeText(activity, "Make sure to add a note.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Maps each studentId to its first name and drops students whose id is null; a
            // duplicate id keeps the last name seen. For example, (a, Ann) and (b, Ben) give
            // {a=Ann, b=Ben}, which is later joined into "Ann, Ben".
            val names = list?.filter { it?.studentId != null }?.map { it.studentId to it.firstName }?.toMap()
            val coroutineScope = CoroutineScope(Dispatchers.IO)
            // The spinner shows and submit stays disabled until onImageSaveFailed, onFailure or
            // onSuccess ends the attempt.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = false
            coroutineScope.launch {
                // The activity record is created only from onImageSaved, so the image step must
                // report back before anything is written.
                graph.firebaseDatabaseHelper.saveActivityImage(resultUri, object : SaveImageListener {
                    override fun onImageSaved(imageKey: String, imageUri: String) {
                        // The note text is read here, after the upload, so edits made during the
                        // upload are included. The timestamp is taken at this moment, and the
                        // teacherId comes from the session profile.
                        graph.firebaseDatabaseHelper.createActivity(Activity("", names as Map<String, String>, System.currentTimeMillis(), requireView().findViewById<EditText>(R.id.notes).text.toString(), ActionType.EVENT, "", imageKey, imageUri, graph.sessionManager.userProfile?.teacherId!!, names!!.values.joinToString(), false), this@EventFragment)
                    }

                    // Hides the spinner and re-enables submit so the user can try again.
                    override fun onImageSaveFailed() {
                        Toast.makeText(context, "Failed to post event.", Toast.LENGTH_SHORT).show()
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
                    }
                })
            }

        }

        requireView().findViewById<ImageButton>(R.id.captureImage).setOnClickListener {
            // A padding ratio of 0 makes the initial crop window cover the whole image. Passing
            // this fragment sends the result to its onActivityResult.
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f)
                .start(context!!, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the cropper's request code is handled here; other codes go only to super.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == android.app.Activity.RESULT_OK) {
                // Stores the URI in the field, which the submit check and the upload use.
                resultUri = result.uri
                Log.d("Image", "image - ${result.uri.path}")
                // Swaps the capture button for a preview of the cropped image.
                requireView().findViewById<ImageButton>(R.id.captureImage).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                GlideApp.with(this)
                    .load(resultUri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(requireView().findViewById(R.id.imagePreview))

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On a crop error this only logs, so resultUri keeps any earlier value.
                Log.d("Image", "image - ${result.error.message}")
            }
        }
    }

    override fun onSuccess(eventActivity: Activity) {
        Log.d("Event fragment", "Success")
        // Clears the image, opens the teachers' home on the "actions" tab and finishes the host
        // activity.
        resultUri = null
        Toast.makeText(this.getApplication(), "Event Activity posted successfully.", Toast.LENGTH_SHORT)
            .show()
        startActivity(context?.teachersHomeIntent(graph.sessionManager.userProfile?.teacherId!!, "actions"))
        activity?.finish()
    }

    override fun onFailure() {
        Log.d("Event fragment", "Failure")
        // Restores the spinner and button so that submit can be retried.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
        Toast.makeText(activity, "Failed post food updates.", Toast.LENGTH_SHORT).show()
    }
}
