/*
 * Collects a note about one or more students and posts it as a notes activity. The student list
 * arrives in the arguments and becomes removable chips. Category chips fill a set of selected
 * labels, and a cropped photo sets resultUri through onActivityResult. Submit checks the input,
 * then saves the image on an IO coroutine. Only after the image is saved does it create the
 * Activity, passing this fragment as the ActionListner. onSuccess or onFailure then finishes the
 * flow, and both failure paths re-enable the submit button.
 */
package com.mobile.android.kidojo.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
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

class NotesFragment : BaseFragment(), ActionListner {


    private var viewModel: NotesViewModel? = null
    /**
     * Set only by a successful crop in onActivityResult. While it is non-null, submit accepts a
     * blank note text. onSuccess clears it.
     */
    var resultUri: Uri? = null

    companion object {
        /**
         * The arguments key "students" must match the key that onViewCreated reads back.
         */
        fun newInstance(studentsList: List<Student>): NotesFragment {
            val notesFragment = NotesFragment()
            val args = Bundle()
            args.putParcelableArrayList("students", studentsList as ArrayList<out Parcelable>?)
            notesFragment.arguments = args
            return notesFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.let {
            it.title = "Notes"
        }
        val view = inflater.inflate(R.layout.notes_fragment, container, false)

        // Eat interaction events when focusing on view
        view.setOnTouchListener { v, event -> true }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each label becomes a checkable chip, and the chip text is the value stored in
        // notesSelected.
        val notesList = listOf<String>("Well Done","Observation","Attention","Other")
        // A set, so re-checking a label never duplicates it. It keeps the order labels were
        // checked, and its toString becomes activityText: checking Other and then Well Done gives
        // "[Other, Well Done]".
        val notesSelected = mutableSetOf<String>()

        // Null when there are no arguments. Then no student chips are added, and submit always
        // stops at the student check.
        val studentsList: ArrayList<Student>? = arguments?.getParcelableArrayList<Student>("students")
        studentsList?.forEach {
            val chip = Chip(context)
            chip.text = it.firstName + " " + it.lastName
            chip.chipIcon = ContextCompat.getDrawable(requireContext(),R.drawable.ic_account_circle_black_24dp)
            chip.isCloseIconVisible = true

            chip.setChipIconTintResource(R.color.mtrl_chip_close_icon_tint)
            chip.isClickable = true
            chip.isCheckable = false

            requireView().findViewById<ChipGroup>(R.id.notesStudents).addView(chip)
            // Removing a chip also drops its student from the list that submit sends. The submit
            // check counts the chips left in this group.
            val student = it
            chip.setOnCloseIconClickListener {
                val group = requireView().findViewById<ChipGroup>(R.id.notesStudents)
                group.removeView(chip)
                studentsList?.remove(student)
            }
        }
        // 12-hour clock format, so 15:05 shows as "Today 3:05 PM". It is captured once, when the
        // view is created. The saved createDate is taken separately, at the moment the activity is
        // created.
        val simpleDateFormat = SimpleDateFormat("h:mm a")
        val calendar = Calendar.getInstance()
        val date = simpleDateFormat.format(calendar.time)

        requireView().findViewById<TextView>(R.id.notesCreatedDate).text = "Today ${date}"

        notesList.forEach { note ->
            val chip = Chip(context)
            chip.text = note
            chip.isClickable = true
            chip.isCheckable = true
            chip.isChipIconVisible = false
            chip.isCloseIconVisible = false
            chip.checkedIcon =
                AppCompatResources.getDrawable(context!!, R.drawable.ic_mtrl_chip_checked_black)
            requireView().findViewById<ChipGroup>(R.id.notesSelection).addView(chip)
            // The listener keys the set by chip text, so the labels in notesList must stay unique.
            chip.setOnCheckedChangeListener { buttonView, isChecked ->
                val noteVal = buttonView?.text.toString()
                if (isChecked) {
                    notesSelected.add(noteVal)
                } else {
                    notesSelected.remove(noteVal)
                }
            }
        }
        requireView().findViewById<MaterialButton>(R.id.submit).setOnClickListener {

            val notesStudentChipGroup = requireView().findViewById<ChipGroup>(R.id.notesStudents)
            // Counts the chips still in the group rather than the list, so removing every chip
            // blocks submission.
            if (notesStudentChipGroup.childCount == 0) {
                Toast.makeText(activity,"Make sure you have selected Student.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (resultUri == null && requireView().findViewById<EditText>(R.id.notes).text.isBlank()) {
                Toast.makeText(activity,"Make sure to add a note.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                // The spinner and the disabled button stop a second submit while one is in flight.
                // onImageSaveFailed and onFailure undo both.
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = false
                // Drops students with a null id and maps id to first name. If two students share
                // an id, the later one wins. If the arguments held no list, this is null.
                val students = studentsList?.filter { it.studentId != null }?.associate { it.studentId to it.firstName }
                CoroutineScope(Dispatchers.IO).launch {
                    graph.firebaseDatabaseHelper.saveActivityImage(resultUri, object : SaveImageListener {
                        // Runs only after the image save reports success. The note text is read
                        // from the view at this point, not when submit was tapped.
                        override fun onImageSaved(imageKey: String, imageUri: String) {
                            // Passes this fragment as the listener, so the save result arrives in
                            // onSuccess or onFailure. studentName joins the first names with ", ",
                            // so two students give "Ana, Ben".
                            graph.firebaseDatabaseHelper.createActivity(
                                Activity(
                                    id = "",
                                    studentIds = students as Map<String, String>,
                                    createDate = System.currentTimeMillis(),
                                    notes = requireView().findViewById<EditText>(R.id.notes).text.toString(),
                                    activityType = ActionType.NOTES,
                                    activityText = notesSelected.toString(),
                                    imageKey = imageKey,
                                    imagePath = imageUri,
                                    createdBy = graph.sessionManager.userProfile?.teacherId!!,
                                    studentName = students!!.values.joinToString(),
                                    status = false
                                ), this@NotesFragment
                            )
                        }

                        // Restores the spinner and the button so the teacher can retry. No
                        // activity is created on this path.
                        override fun onImageSaveFailed() {
                            Toast.makeText(context, "Failed to post.", Toast.LENGTH_SHORT).show()
                            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
                        }
                    })
                }
            }
        }
        requireView().findViewById<ImageButton>(R.id.captureImage)
            .setOnClickListener {
                // Started with this fragment, so the crop result comes back to this fragment's
                // onActivityResult. A padding ratio of 0 makes the first crop window cover the
                // whole image.
                CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setInitialCropWindowPaddingRatio(0f)
                    .start(context!!, this)
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handling crop result
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == android.app.Activity.RESULT_OK) {
                // Hiding the capture button after a successful crop allows one image per note. The
                // preview then shows the cropped file through Glide.
                resultUri = result.uri
                Log.d("Image", "image - " + result.uri.path)
                requireView().findViewById<ImageButton>(R.id.captureImage).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                GlideApp.with(this)
                    .load(resultUri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(requireView().findViewById<ImageView>(R.id.imagePreview))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged. resultUri keeps any earlier image.
                Log.d("Image", "image - " + result.error.message)
            }
        }
    }

    /**
     * Clears the image and opens the teacher home on the "actions" tab, then finishes the host
     * activity. teacherId!! throws if the session has no profile.
     */
    override fun onSuccess(notesActivity: Activity) {
        Log.d("Food fragment", "Success")
        resultUri = null
        Toast.makeText(this@NotesFragment.getApplication(), "Notes Activity posted successfully.", Toast.LENGTH_SHORT).show()
        val intent =context?.teachersHomeIntent(
            teacherId = graph.sessionManager.userProfile?.teacherId!!,
            tab = "actions"
        )
        startActivity(intent)
        activity?.finish()
    }

    /**
     * Same reset as onImageSaveFailed, used when creating the activity fails after the image was
     * saved.
     */
    override fun onFailure() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
        Log.d("Food fragment", "Failure")
        Toast.makeText(this@NotesFragment.activity, "Failed post food updates.", Toast.LENGTH_SHORT).show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(NotesViewModel::class.java)
    }

}
