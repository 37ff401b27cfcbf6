/*
 * Shows a form for posting a food activity for the students passed in through the fragment
 * arguments. onViewCreated builds a removable chip for each student and a checkable chip for each
 * food type, keeps the checked types in a set, and wires the submit and image-capture buttons. A
 * cropped image comes back through onActivityResult into resultUri, which submit checks together
 * with the notes. Submit saves the image on an IO coroutine, and only in that save callback
 * creates the Activity record with this fragment as its listener. onSuccess opens the teacher home
 * screen and finishes the host; onFailure and onImageSaveFailed hide the progress bar and enable
 * submit again.
 */
package com.mobile.android.kidojo.fragments

import android.annotation.SuppressLint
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

/**
 * Acts as the ActionListner for createActivity, so onSuccess and onFailure below receive the
 * outcome of a post.
 */
class FoodFragment : BaseFragment(), ActionListner {
    private var viewModel: FoodViewModel? = null

    /**
     * Set only by a successful crop in onActivityResult and cleared in onSuccess; while it is
     * null, submit requires non-blank notes instead.
     */
    var resultUri: Uri? = null

    companion object {
        /**
         * The list is stored under the "students" key that onViewCreated reads back, and it is
         * cast, so callers pass an ArrayList of Parcelable students.
         */
        fun newInstance(studentsList: List<Student>): FoodFragment {
            val foodFragment = FoodFragment()
            val args = Bundle()
            args.putParcelableArrayList("students", studentsList as ArrayList<out Parcelable>)
            foodFragment.arguments = args
            return foodFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.title = "Food"
        val view = inflater.inflate(R.layout.food_fragment, container, false)
        // Returning true consumes every touch that reaches the root view, so taps do not fall
        // through to views behind this fragment.
        view.setOnTouchListener { _, _ ->
            true
        }
        return view
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each entry becomes the text of a checkable chip, and that text is the exact value stored
        // in foodsSelected and posted as activityText.
        val foodTypes = listOf("Solid", "Liquid")
        val students = arguments?.getParcelableArrayList<Student>("students")
        // Each student gets a chip that can be removed, which also drops the student from the list
        // that submit sends. The submit check counts the chips left in foodStudents.
        students?.run {
            forEach { student ->
                Chip(requireContext()).apply {
                    text = "${student.firstName} ${student.lastName}"
                    chipIcon = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_account_circle_black_24dp
                    )
                    isCloseIconVisible = true
                    setChipIconTintResource(R.color.mtrl_chip_close_icon_tint)
                    isClickable = true
                    isCheckable = false
                    requireView().findViewById<ChipGroup>(R.id.foodStudents).addView(this)
                    setOnCloseIconClickListener {
                        requireView().findViewById<ChipGroup>(R.id.foodStudents).removeView(this)
                        students?.remove(student)
                    }
                }
            }
        }

        // Display only: at 3:05 in the afternoon this shows "Today 3:05 PM"; the posted createDate
        // is taken separately when the record is built.
        val sdf = SimpleDateFormat("h:mm a")
        val currentTime = sdf.format(Calendar.getInstance().time)
        requireView().findViewById<TextView>(R.id.foodCreatedDate).text = "Today $currentTime"


        // A set, so checking a chip twice cannot duplicate a type; it keeps insertion order, so
        // checking Liquid and then Solid posts "Liquid, Solid".
        val foodsSelected = mutableSetOf<String>()
        foodTypes.forEach {
            Chip(requireContext()).apply {
                text = it
                isClickable = true
                isCheckable = true
                isChipIconVisible = false
                isCloseIconVisible = false

                checkedIcon = AppCompatResources.getDrawable(
                    requireContext(),
                    R.drawable.ic_mtrl_chip_checked_black
                )

                requireView().findViewById<ChipGroup>(R.id.foodSelection).addView(this)

                // The chip text serves as the key, so unchecking removes exactly the value that
                // checking added.
                setOnCheckedChangeListener { _, isChecked ->
                    val action = text.toString()
                    if (isChecked) {
                        foodsSelected.add(action)
                    } else {
                        foodsSelected.remove(action)
                    }
                }
            }
        }

        // Checks run in a fixed order (students, then food type, then note or image), and only the
        // first failing check shows its toast.
        requireView().findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            val studentChips = requireView().findViewById<ChipGroup>(R.id.foodStudents)
            if (studentChips.childCount == 0) {
                Toast.makeText(
                    activity,
                    "Make sure you have selected Student.",
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else if (foodsSelected.isEmpty()) {
                Toast.makeText(activity, "Select Food Type", Toast.LENGTH_SHORT).show()
            } else if (resultUri == null
                && requireView().findViewById<EditText>(R.id.notes).text.isBlank()
            ) {
                Toast.makeText(
                    activity,
                    "Make sure to add a note or image.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Showing progress and disabling submit blocks double posting; onFailure and
                // onImageSaveFailed undo this, while onSuccess leaves the screen.
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = false

                // Built from the students list that chip removal has already trimmed; students
                // with a null id are skipped, and for duplicate ids the later first name wins.
                val attendStudentMap =
                    students?.filter { it?.studentId != null }?.map { it.studentId!! to it.firstName }
                        ?.toMap()
                // The image save runs first, and the activity record is created only from its
                // success callback, so a failed save posts nothing.
                CoroutineScope(Dispatchers.IO).launch {
                    graph.firebaseDatabaseHelper.saveActivityImage(
                        resultUri,
                        object : SaveImageListener {
                            // With two students named Ana and Ben, studentName becomes "Ana, Ben";
                            // the image key and path from the save are stored on the record, and
                            // passing this fragment routes the result to onSuccess or onFailure.
                            override fun onImageSaved(imageKey: String, imageUri: String) {
                                graph.firebaseDatabaseHelper.createActivity(
                                    Activity(
                                        studentIds = attendStudentMap as Map<String, String>,
                                        createDate = System.currentTimeMillis(),
                                        notes = requireView().findViewById<EditText>(R.id.notes).text.toString(),
                                        activityType = ActionType.FOOD,
                                        activityText = foodsSelected.joinToString(),
                                        createdBy = graph.sessionManager.userProfile!!.teacherId!!,
                                        imageKey = imageKey,
                                        imagePath = imageUri,
                                        studentName = attendStudentMap!!.values.joinToString(), status = false
                                    ),
                                    this@FoodFragment
                                )
                            }

                            // Hides progress and enables submit again so the teacher can retry
                            // without losing the form.
                            override fun onImageSaveFailed() {
                                Toast.makeText(
                                    context,
                                    "Failed to post.",
                                    Toast.LENGTH_SHORT
                                ).show()
                                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
                            }
                        }
                    )
                }
            }
        }

        // Zero padding ratio makes the initial crop window cover the whole image; passing this
        // fragment delivers the result to its onActivityResult.
        requireView().findViewById<ImageButton>(R.id.captureImage).setOnClickListener {
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f)
                .start(requireContext(), this)
        }
    }

    // Cropper activity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the cropper's request code is handled; an error result is just logged and leaves
        // any earlier resultUri in place.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == android.app.Activity.RESULT_OK) {
                resultUri = result.uri
                Log.d("Image", "image - ${result.uri.path}")
                // Swaps the capture button for the preview, so a new image can no longer be picked
                // from this form.
                requireView().findViewById<ImageButton>(R.id.captureImage).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                GlideApp.with(this)
                    .load(resultUri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(requireView().findViewById<ImageView>(R.id.imagePreview))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("Image", "image - ${result.error.message}")
            }
        }
    }

    /**
     * Clears the image so it is not reused, opens teacher home with the "actions" argument, and
     * finishes the host activity so Back does not return to the posted form.
     */
    override fun onSuccess(foodActivity: Activity) {
        Log.d("Food fragment", "Success")
        resultUri = null
        Toast.makeText(getApplication(), "Food Activity posted successfully.", Toast.LENGTH_SHORT)
            .show()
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
     * Leaves the form as it was filled in, so submit can be pressed again.
     */
    override fun onFailure() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
        Log.d("Food fragment", "Failure")
        Toast.makeText(activity, "Failed post food updates.", Toast.LENGTH_SHORT).show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ViewModel is scoped to this fragment.
        viewModel = ViewModelProviders.of(this).get(FoodViewModel::class.java)
    }

}
