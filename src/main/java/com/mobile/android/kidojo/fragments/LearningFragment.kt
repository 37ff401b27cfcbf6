/*
 * Builds a screen for posting a learning activity for the students passed in its arguments.
 * onViewCreated turns each student into a removable chip and each learning type into a checkable
 * chip, whose checked state is copied into a set, then wires the submit and capture buttons.
 * Capture opens a crop screen, and onActivityResult keeps the cropped image Uri in resultUri and
 * shows a preview. Submit validates the input, saves the image on an IO coroutine, builds an
 * Activity and passes it to createActivity, which reports back through onSuccess or onFailure
 * because this fragment is the ActionListner.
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
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.common.SaveImageListener
import com.mobile.android.kidojo.util.ActionListner
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LearningFragment : BaseFragment(), ActionListner {

    private var viewModel: LearningViewModel? = null
    /**
     * Uri of the cropped image. It stays null until a crop succeeds and is reset to null after a
     * successful post. Submit accepts a null Uri only when the notes are not blank.
     */
    var resultUri: Uri? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.title = "Learning"
        val view = inflater.inflate(R.layout.learning_fragment, container, false)
        // Consume touches so they do not reach views underneath
        view.setOnTouchListener { _, _ ->
            true
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val typeList = listOf<String>("Math", "Language", "Drawing", "Play", "Arts")
        // declareStudent removes a student from this list when its chip is closed, and studentIds
        // is built from this list at submit time.
        val students: ArrayList<Student>? = arguments?.getParcelableArrayList("students")
        if (null != students) {
            for (student in students) {
                declareStudent(student, students)
            }
        }

        // Only the time is formatted, so the label reads like "Today 3:05 PM".
        val formatter = SimpleDateFormat("h:mm a")
        val calendar = Calendar.getInstance()
        val createdTime = formatter.format(calendar.time)
        view.findViewById<TextView>(R.id.learningCreatedDate).text = "Today $createdTime"

        // Holds the text of each checked type chip. Its toString(), for example "[Math, Arts]",
        // becomes the activity's type string.
        val learningSelected = mutableSetOf<String>()
        declareType(typeList, learningSelected)


        view.findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            val studentChips = view.findViewById<ChipGroup>(R.id.learningStudents)

            //validations
            if (studentChips.childCount == 0) {
                Toast.makeText(activity, "Make sure you have selected Student.", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            } else if(resultUri == null && view.findViewById<EditText>(R.id.notes).text.isBlank()){
                Toast.makeText(activity, "Make sure to add a note.", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            // The progress bar is shown and submit is disabled until onImageSaveFailed or
            // onFailure restore them. On success the host activity finishes instead.
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.submit).isEnabled = false

            // Pairs each student that has an id with their first name, for example "s1" to "Ana".
            // If two students share an id, toMap keeps the last pair.
            val studentIds = students?.filter {
                it?.studentId != null
            }?.map {
                it.studentId to it.firstName
            }?.toMap()

            // resultUri may still be null here when only notes were given; saveActivityImage
            // receives it unchanged.
            CoroutineScope(Dispatchers.IO).launch {
                graph.firebaseDatabaseHelper.saveActivityImage(
                    resultUri,
                    object : SaveImageListener {
                        // The notes are read when this callback runs, not when submit was tapped.
                        // The first Activity field is passed empty, and the joined names read like
                        // "Ana, Ben".
                        override fun onImageSaved(imageKey: String, imageUri: String) {
                            val createdDate = System.currentTimeMillis()
                            val learningActivity = Activity(
                                "",
                                studentIds as Map<String, String>,
                                createdDate,
                                view.findViewById<EditText>(R.id.notes).text.toString(),
                                ActionType.LEARNING,
                                learningSelected.toString(),
                                imageKey,
                                imageUri,
                                graph.sessionManager.userProfile?.teacherId
                                    ?: throw NullPointerException(),
                                studentIds!!.values.joinToString(),
                                false
                            )
                            // Passing this fragment as the listener routes the result to onSuccess
                            // or onFailure below.
                            graph.firebaseDatabaseHelper.createActivity(learningActivity, this@LearningFragment)
                        }

                        // Hiding the progress bar and re-enabling submit lets the user retry.
                        override fun onImageSaveFailed() {
                            Toast.makeText(context, "Failed to post Learning.", Toast.LENGTH_SHORT).show()
                            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            view.findViewById<MaterialButton>(R.id.submit).isEnabled = true
                        }
                    })
            }
        }

        // Passing this fragment to start makes the crop result arrive in onActivityResult below.
        // Guidelines are shown and the initial crop window has no padding.
        view.findViewById<ImageButton>(R.id.captureImage).setOnClickListener {
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f)
                .start(context!!, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only crop requests are handled. On success the new Uri replaces any earlier image, the
        // capture button is hidden, and the preview loads center-cropped with a placeholder. On a
        // crop error the message is only logged and resultUri keeps its old value.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            val result = CropImage.getActivityResult(data)
            if (resultCode == android.app.Activity.RESULT_OK) {
                this.resultUri = result.uri
                Log.d("Image", "image - ${result.uri.path}")
                requireView().findViewById<ImageButton>(R.id.captureImage).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                GlideApp
                    .with(this)
                    .load(this.resultUri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(requireView().findViewById<ImageView>(R.id.imagePreview))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("Image", "image - ${result.error.message}")
            }
        }
    }

    /**
     * Adds one checkable chip per type to learningSelection. The chip text is the value added to
     * or removed from the set, so the set follows exactly which chips are checked.
     */
    private fun declareType(typeList: List<String>, learningSelected: MutableSet<String>){
        for(type in typeList){
            val chip = Chip(context)
            chip.text = type
            chip.isClickable = true
            chip.setCheckable(true)
            chip.setChipIconVisible(false)
            chip.setCloseIconVisible(false)
            chip.setCheckedIcon(AppCompatResources.getDrawable(context!!, R.drawable.ic_mtrl_chip_checked_black))
            requireView().findViewById<ChipGroup>(R.id.learningSelection).addView(chip)
            chip.setOnCheckedChangeListener { button, isChecked ->
                val learningType: String = button?.text.toString()
                if (isChecked) {
                    learningSelected.add(learningType)
                } else {
                    learningSelected.remove(learningType)
                }
            }
        }
    }

    /**
     * Clears resultUri, shows a confirmation, then starts the teachers home screen with the
     * teacherId and "actions" before finishing the host activity. It throws if the profile has no
     * teacherId.
     */
    override fun onSuccess(learningActivity: Activity) {
        Log.d("Learning fragment", "Success")
        resultUri = null
        Toast.makeText(
            getApplication(),
            "Learning Activity posted successfully.",
            Toast.LENGTH_SHORT
        ).show()
        startActivity(
            context?.teachersHomeIntent(
                graph.sessionManager.userProfile?.teacherId
                    ?: throw NullPointerException(),
                "actions"
            )
        )
        activity?.finish()
    }

    /**
     * Restores the progress bar and submit button so the post can be sent again.
     */
    override fun onFailure() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
        Log.d("Learning fragment", "Failure")
        Toast.makeText(
            activity,
            "Failed post learning updates.",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The chip shows "First Last". Closing it removes both the chip and the student from the list,
     * so both the child-count check and studentIds at submit see the removal.
     */
    private fun declareStudent(student: Student, students: ArrayList<Student>) {
        val chip = Chip(context)
        chip.text = "${student.firstName} ${student.lastName}"
        chip.chipIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_account_circle_black_24dp)
        chip.isCloseIconVisible = true
        chip.setChipIconTintResource(R.color.mtrl_chip_close_icon_tint)
        chip.setCheckable(false)
        chip.setClickable(true)
        requireView().findViewById<ChipGroup>(R.id.learningStudents).addView(chip)
        chip.setOnCloseIconClickListener {
            requireView().findViewById<ChipGroup>(R.id.learningStudents).removeView(chip)
            students.remove(student)
        }
    }

    companion object {
        /**
         * Stores studentsList under "students", the key that onViewCreated reads back.
         */
        fun newInstance(studentsList: List<Student>): LearningFragment =
            LearningFragment().apply {
                // Attach the mandatory arguments
                arguments = Bundle().apply {
                    putParcelableArrayList("students", studentsList as ArrayList<Student>)
                }
            }
    }

    /**
     * The ViewModel is scoped to this fragment and is obtained only after the activity has been
     * created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(LearningViewModel::class.java)
    }

}
