/*
 * Lets a teacher post an assignment to a chosen set of students, with a note, an optional cropped
 * image, or both. The student list arrives in the arguments bundle and is shown as removable
 * chips. The cropper's result is stored in resultUri. On submit the input is checked and a
 * progress bar is shown. Then, on the IO dispatcher, the image is saved first, and only its
 * success callback builds the Activity record and passes it to createActivity. That call reports
 * back through onSuccess or onFailure, because the fragment is the ActionListner.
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
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.common.SaveImageListener
import com.mobile.android.kidojo.util.ActionListner
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * It implements ActionListner so that createActivity can hand its outcome back to onSuccess or
 * onFailure on this fragment.
 */
class AssignmentFragment : BaseFragment(), ActionListner {

    private lateinit var viewModel: AssignmentViewModel

    companion object {
        /**
         * The caller must pass a real java.util.ArrayList, because the cast throws otherwise; the
         * "students" key is what onViewCreated reads back.
         */
        fun newInstance(studentsList: List<Student>) = AssignmentFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList("students", studentsList as ArrayList<Student>)
            }
        }
    }

    /**
     * Holds the cropped image Uri from onActivityResult; it stays null until a crop succeeds,
     * submit reads it, and onSuccess clears it.
     */
    var resultUri: Uri? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.setTitle("Assignment")
        val view = inflater.inflate(R.layout.assignment_fragment, container, false)
        // Consume touches so they don't reach views underneath
        view.setOnTouchListener { v, event -> return@setOnTouchListener true }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(AssignmentViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is null if the fragment was not built through newInstance; then no chips are added
        // and studentIds ends up null at submit.
        val students: ArrayList<Student>? = arguments?.getParcelableArrayList("students")

        // Adds one removable chip per student. The close icon removes that chip from the group and
        // its student from the list that submit sends.
        students?.let {
            it.forEach { student ->
                val chip = Chip(context)
                chip.text = "${student.firstName} ${student.lastName}"
                chip.chipIcon =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_account_circle_black_24dp)
                chip.isCloseIconVisible = true
                chip.setChipIconTintResource(R.color.mtrl_chip_close_icon_tint)
                chip.isClickable = true
                chip.isCheckable = false
                requireView().findViewById<ChipGroup>(R.id.assignmentStudents).addView(chip)
                chip.setOnCloseIconClickListener {
                    requireView().findViewById<ChipGroup>(R.id.assignmentStudents).removeView(
                        chip
                    )
                    students?.remove(student)
                }
            }
        }

        // The "h:mm a" pattern gives, say, "3:05 PM", so the label reads "Today 3:05 PM", in the
        // device's default locale and time zone.
        val timeFormat = SimpleDateFormat("h:mm a")
        val calendar = Calendar.getInstance()
        val currentTime = timeFormat.format(calendar.time)

        requireView().findViewById<TextView>(R.id.assignmentCreatedDate).text = "Today $currentTime"

        requireView().findViewById<MaterialButton>(R.id.submit).setOnClickListener {

            // This checks the chips rather than the list; each close click removes both, so the
            // two stay in step.
            if (requireView().findViewById<ChipGroup>(R.id.assignmentStudents).childCount == 0) {
                Toast.makeText(
                    activity, "Make sure you have selected Student.", Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // A note is required only when no image was picked, so an image alone is enough to
            // submit.
            if (resultUri == null && requireView().findViewById<EditText>(R.id.notes).text.isBlank()) {
                Toast.makeText(
                    activity, "Make sure to add a note.", Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // Submit stays disabled until a failure callback turns it back on, so repeated taps
            // cannot start a second post while one is running.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.submit).isEnabled =
                false

            // Students with no id are dropped, and ids map to first names; for example, [(a, Ann),
            // (null, Bo), (c, Cy)] becomes {a=Ann, c=Cy}, and a repeated id keeps the last name.
            val studentIds = students
                ?.filter { it.studentId != null }
                ?.map { Pair(it.studentId, it.firstName) }
                ?.toMap()

            CoroutineScope(Dispatchers.IO).launch {

                // The Activity is created only inside onImageSaved, so a failed image save never
                // produces a record.
                graph.firebaseDatabaseHelper.saveActivityImage(resultUri,
                    object : SaveImageListener {
                        override fun onImageSaved(imageKey: String, imageUri: String) {
                            // The note is read when this callback runs, not when submit was
                            // tapped, and the last text field joins the first names, as in "Ann,
                            // Cy"; a missing teacherId throws at the !! operator.
                            graph.firebaseDatabaseHelper.createActivity(
                                Activity(
                                    "",
                                    studentIds as Map<String, String>,
                                    System.currentTimeMillis(),
                                    requireView().findViewById<EditText>(R.id.notes).text.toString(),
                                    ActionType.ASSIGNMENT,
                                    "",
                                    imageKey,
                                    imageUri,
                                    graph.sessionManager.userProfile?.teacherId!!,
                                    studentIds!!.values.joinToString(),
                                    false
                                ), this@AssignmentFragment
                            )
                        }

                        // Hiding the progress bar and re-enabling submit lets the user retry;
                        // resultUri is kept, so the same image is sent again.
                        override fun onImageSaveFailed() {
                            Toast.makeText(
                                context, "Failed to post assignment.", Toast.LENGTH_SHORT
                            ).show()
                            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
                        }

                    })
            }
        }

        // Starting the cropper with this fragment routes the result to its onActivityResult; a
        // padding ratio of 0 makes the first crop window cover the whole image.
        requireView().findViewById<ImageButton>(R.id.captureImage).setOnClickListener {
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f)
                .start(context!!, this@AssignmentFragment)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the cropper's request code is handled here; every other result passes through
        // untouched.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == android.app.Activity.RESULT_OK) {
                resultUri = result.uri
                Log.d("Image", "image - ${result.uri.path}")

                // The capture button is hidden once an image is set, so this screen offers no way
                // to replace it.
                requireView().findViewById<ImageButton>(R.id.captureImage).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility =
                    View.VISIBLE

                GlideApp.with(this).load(resultUri)
                    .centerCrop().placeholder(
                        R.drawable.ic_account_circle_black_24dp
                    ).into(requireView().findViewById<ImageView>(R.id.imagePreview))

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On a crop error nothing but the log changes, and resultUri keeps any earlier
                // image; a cancelled crop matches neither branch and does nothing.
                Log.d("Image", "image - ${result.error.message}")
            }

        }
    }

    /**
     * After a successful post, resultUri is cleared, the teacher's home screen is opened on
     * "actions", and the host activity is closed.
     */
    override fun onSuccess(assignmentActivity: Activity) {
        Log.d("Assignment fragment", "Success")
        resultUri = null

        Toast.makeText(
            getApplication(), "Assignment Activity posted successfully.", Toast.LENGTH_SHORT
        ).show()
        val intent = context?.let {
            it.teachersHomeIntent(
                graph.sessionManager.userProfile?.teacherId ?: throw NullPointerException(),
                "actions"
            )
        }
        startActivity(intent)
        activity?.finish()
    }

    /**
     * This mirrors onImageSaveFailed: the progress bar is hidden and submit is re-enabled so the
     * post can be retried.
     */
    override fun onFailure() {
        Log.d("Assignment fragment", "Failure")
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
        Toast.makeText(
            activity, "Failed post food updates.", Toast.LENGTH_SHORT
        ).show()
    }

}
