/*
 * Lets a teacher post a nap update for a group of students, shown as chips, with a Start/End
 * status, a note and an optional cropped photo. onViewCreated builds the chips and wires up the
 * submit and camera buttons. The crop screen reports back through onActivityResult, which stores
 * resultUri and shows a preview. Submit first saves the image through the Firebase helper. In that
 * callback it creates the activity with this fragment as listener, so onSuccess or onFailure ends
 * the flow. The progress bar and disabled submit button stay from submit until a failure callback
 * restores them or onSuccess leaves the screen.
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

import androidx.appcompat.content.res.AppCompatResources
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

class NapFragment : BaseFragment(), ActionListner {

    private lateinit var viewModel: NapViewModel
    /**
     * Set only by a successful crop in onActivityResult and reset to null in onSuccess. While it
     * is null, submit demands a non-blank note.
     */
    var resultUri: Uri? = null

    companion object {
        fun newInstance(studentsList: List<Student>): NapFragment {
            return NapFragment().apply {
                arguments = Bundle().apply {
                    // The cast succeeds only when the caller passes a list whose runtime type is
                    // ArrayList; any other List implementation throws ClassCastException here.
                    putParcelableArrayList(PARAM_STUDENTS, studentsList as ArrayList<Student>)
                }
            }
        }

        private const val PARAM_STUDENTS = "students"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.title = "Nap"
        val view = inflater.inflate(R.layout.nap_fragment, container, false)
        // Consume touches so they don't reach views underneath
        view.setOnTouchListener { _, _ -> true }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sleepStatus = listOf("Start", "End")

        // Null when the fragment was built without newInstance arguments. In that case no student
        // chips are added, and submit rejects the empty group.
        val napStudentsList = arguments?.getParcelableArrayList<Student>(PARAM_STUDENTS)

        napStudentsList?.let { studentList ->
            for (selectedStudent in studentList) {
                val chip = Chip(context)
                chip.text = selectedStudent.firstName + " " + selectedStudent.lastName

                chip.chipIcon =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_account_circle_black_24dp)
                // The close icon removes the chip from the group and its student from the list that
                // submit sends.
                chip.isCloseIconVisible = true
                chip.setChipIconTintResource(R.color.mtrl_chip_close_icon_tint)
                chip.isClickable = true
                chip.isCheckable = false
                requireView().findViewById<ChipGroup>(R.id.napStudents).addView(chip)
                chip.setOnCloseIconClickListener {
                    requireView().findViewById<ChipGroup>(R.id.napStudents).removeView(chip)
                    studentList.remove(selectedStudent)
                }
            }
        }

        // The pattern gives a 12-hour clock, so 15:05 becomes "3:05 PM" in an English locale and
        // the label reads "Today 3:05 PM".
        val simpleDateFormat = SimpleDateFormat("h:mm a")
        val calendar = Calendar.getInstance()
        val currentTimeStr = simpleDateFormat.format(calendar.time)
        requireView().findViewById<TextView>(R.id.napCreatedDate).text = "Today $currentTimeStr"

        // An insertion-ordered set of the checked status labels. Submit stores its toString, so
        // checking End then Start sends "[End, Start]", and checking nothing sends "[]".
        val napSelected = mutableSetOf<String>()

        sleepStatus.forEach { status ->
            Chip(context).apply {
                text = status
                isClickable = true
                isCheckable = true
                isChipIconVisible = false
                isCloseIconVisible = false
                checkedIcon =
                    AppCompatResources.getDrawable(requireContext(), R.drawable.ic_mtrl_chip_checked_black)
                requireView().findViewById<ChipGroup>(R.id.napSelection).addView(this)
                // Keeps napSelected in step with each chip's check state, keyed by the chip's
                // label text.
                setOnCheckedChangeListener { buttonView, isChecked ->
                    val selectedText = buttonView?.text.toString()
                    if (isChecked) {
                        napSelected.add(selectedText)
                    } else {
                        napSelected.remove(selectedText)
                    }
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            val studentChipGroup = requireView().findViewById<ChipGroup>(R.id.napStudents)

            // Counts the chips still in the group rather than the list, so closing every student
            // chip blocks submission.
            if (studentChipGroup.childCount == 0) {
                Toast.makeText(activity, "Make sure you have selected Student.", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            // A note is required only when no image was cropped; with an image, an empty note
            // passes.
            if (resultUri == null) {
                requireView().findViewById<EditText>(R.id.notes).text?.let {
                    if (it.isBlank()) {
                        Toast.makeText(
                            activity,
                            "Make sure to add a note.",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        return@setOnClickListener
                    }
                }
            }

            // Showing progress and disabling submit before the asynchronous save stops a second
            // tap from posting twice. onImageSaveFailed and onFailure undo this.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = false

            // Maps studentId to firstName for the students whose chips remain. Students without an
            // id are dropped. For a duplicate id, the later student's name wins.
            val children = napStudentsList?.filter {
                it?.studentId != null
            }?.associate {
                it.studentId to it.firstName
            }

            // The image save runs on the IO dispatcher. resultUri is passed as is, including null
            // when no photo was cropped.
            CoroutineScope(Dispatchers.IO).launch {
                graph.firebaseDatabaseHelper.saveActivityImage(resultUri, object : SaveImageListener {
                    override fun onImageSaved(imageKey: String, imageUri: String) {
                        // The activity is created only after the image step returns a key and URI,
                        // so the posted record carries both. The result comes back to this
                        // fragment's onSuccess or onFailure. A missing teacher profile throws
                        // instead of posting.
                        graph.firebaseDatabaseHelper.createActivity(
                                Activity(
                                        "",
                                        children as Map<String, String>,
                                        System.currentTimeMillis(),
                                        requireView().findViewById<EditText>(R.id.notes).text.toString(),
                                        ActionType.NAP,
                                        napSelected.toString(),
                                        imageKey,
                                        imageUri,
                                        graph.sessionManager.userProfile?.teacherId
                                                ?: throw NullPointerException(),
                                        children!!.values.joinToString(),
                                        false
                                ), this@NapFragment
                        )
                    }

                    // Restores the progress bar and submit button so the teacher can retry with
                    // the same inputs.
                    override fun onImageSaveFailed() {
                        Toast.makeText(context,"Failed to post.", Toast.LENGTH_SHORT).show()
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
                    }

                })
            }
        }

        // Opens the crop screen with guidelines on and zero initial padding, so the crop window
        // starts over the whole image. Passing this fragment routes the result to its
        // onActivityResult.
        requireView().findViewById<ImageButton>(R.id.captureImage).setOnClickListener {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setInitialCropWindowPaddingRatio(0.0f)
                    .start(requireContext(), this@NapFragment)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)

            // A cancelled crop matches neither branch, so any earlier resultUri and preview stay
            // as they were. The error branch only logs.
            if (resultCode == android.app.Activity.RESULT_OK) {
                resultUri = result.uri
                Log.d("Image", "image - ${result.uri.path}")

                // After a successful crop, the capture button is hidden and the preview takes its
                // place.
                requireView().findViewById<ImageButton>(R.id.captureImage).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility =
                    View.VISIBLE

                GlideApp.with(this)
                    .load(resultUri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(requireView().findViewById(R.id.imagePreview))

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("Image", "image - ${result.error.message}")
            }
        }
    }

    override fun onSuccess(napActivity: Activity) {
        Log.d("Food fragment", "Success")
        // Clears the stored image, then opens the teacher home on the "actions" section and
        // finishes the hosting activity. A null teacherId throws.
        resultUri = null
        Toast.makeText(getApplication(), "Nap Activity posted successfully.", Toast.LENGTH_SHORT).show()
        startActivity(context?.teachersHomeIntent(
            graph.sessionManager.userProfile?.teacherId
                ?: throw NullPointerException(),
            "actions"
        ))
        activity?.finish()
    }

    override fun onFailure() {
        // Reverses the lock set at submit so the post can be retried.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
            View.GONE
        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
        Log.d("Food fragment", "Failure")
        Toast.makeText(activity, "Failed post food updates.", Toast.LENGTH_SHORT).show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(NapViewModel::class.java)
    }
}
