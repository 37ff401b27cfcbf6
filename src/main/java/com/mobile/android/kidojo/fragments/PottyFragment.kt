/*
 * Runs a screen for logging a potty or diaper event for one or more students. It builds chips for
 * the students passed in the arguments, two checkable option chips, a notes field and an optional
 * cropped photo. On submit it checks that at least one student chip remains and that there is a
 * photo or a non-blank note. It then saves the image through the database helper and, from that
 * callback, creates an Activity record with this fragment as the listener. State shared across the
 * callbacks is resultUri, the mutable students list and the pottySelected set.
 */
package com.mobile.android.kidojo.fragments

import android.app.Activity.RESULT_OK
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

class PottyFragment : BaseFragment(), ActionListner {
    private lateinit var viewModel: PottyViewModel
    /**
     * Set only by a successful crop result. While it is null, submit requires a note. onSuccess
     * clears it again.
     */
    var resultUri: Uri? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        activity?.title = "Potty"

        val rootView = inflater.inflate(R.layout.potty_fragment, container, false)
        // Consume touches so they don't reach the views underneath.
        rootView.setOnTouchListener { _, _ -> true }
        return rootView;
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pottyOptions = listOf("Potty", "Diaper")
        // Closing a chip mutates this same list, so studentIds at submit time holds only the
        // students still shown. If the arguments are missing, no student chips are added and
        // submit always stops at the empty-group check.
        val students = arguments?.getParcelableArrayList<Student>("students")
        students?.forEach { s ->
            val chip = Chip(getContext())
            chip.text = "${s.firstName} ${s.lastName}"
            chip.chipIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_account_circle_black_24dp)
            chip.isCloseIconVisible = true
            chip.setChipIconTintResource(R.color.mtrl_chip_close_icon_tint)
            chip.isClickable = true
            chip.isCheckable = false
            requireView().findViewById<ChipGroup>(R.id.pottyStudents).addView(chip)
            // Closing a chip removes it from the group and its student from the list that
            // studentIds is built from. The submit check counts the remaining chips.
            chip.setOnCloseIconClickListener(View.OnClickListener {
                requireView().findViewById<ChipGroup>(R.id.pottyStudents).removeView(chip)
                students?.remove(s)
            })
        }
        val calendar = Calendar.getInstance();
        // Shows only the hour and minute with AM/PM, so 14:05 becomes "Today 2:05 PM". The label
        // is set once when the view is created and is not refreshed.
        val dateFormat = SimpleDateFormat("h:mm a")
        val time = dateFormat.format(calendar.time);
        val createdDate = requireView().findViewById<TextView>(R.id.pottyCreatedDate)
        createdDate.text = "Today $time"

        // Holds the texts of the checked option chips. Its toString becomes the record's option
        // field, so checking Diaper and then Potty sends "[Diaper, Potty]", and checking nothing
        // sends "[]".
        val pottySelected = mutableSetOf<String>()

        for (potty in pottyOptions) {
            val chip = Chip(getContext())
            chip.text = potty
            chip.isClickable = true
            chip.isCheckable = true
            chip.isChipIconVisible = false
            chip.isCloseIconVisible = false
            chip.checkedIcon = AppCompatResources.getDrawable(getContext()!!,
                    R.drawable.ic_mtrl_chip_checked_black)
            requireView().findViewById<ChipGroup>(R.id.pottySelection).addView(chip)
            // Adds the chip text when checked and removes it when unchecked, so the set never
            // holds more than the two option texts.
            chip.setOnCheckedChangeListener{ buttonView, isChecked ->

                val buttonText = buttonView?.text.toString()
                if(isChecked) {
                    pottySelected.add(buttonText)
                } else {
                    pottySelected.remove(buttonText)
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            val studentGroup = requireView().findViewById<ChipGroup>(R.id.pottyStudents)
            if(studentGroup.childCount == 0) {
                Toast.makeText(activity, "Make sure you have selected Student.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A photo alone passes this check. Without one, a note that is empty or only
            // whitespace stops the submit.
            if (resultUri == null
                && (requireView().findViewById<EditText>(R.id.notes).text.isBlank()
                        || requireView().findViewById<EditText>(R.id.notes).text.isEmpty())) {
                Toast.makeText(activity, "Make sure to add a note.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Showing progress and disabling the button before the async save keeps repeated taps
            // from starting a second save. Only the failure paths undo this.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = false

            // Students without a studentId are dropped, and the map runs from id to first name.
            // For example, [(7, Ana), (null, Ben)] gives {7=Ana}. If two students share an id, the
            // later student's name wins.
            val studentIds = students?.filter { s ->
                s.studentId != null
            }?.map {
                    s -> s.studentId to s.firstName
            }
                ?.toMap()

            // The image save runs on the IO dispatcher. The record is created only inside
            // onImageSaved, so it always carries the key and URI returned by that save.
            CoroutineScope(Dispatchers.IO).launch {
                graph.firebaseDatabaseHelper.saveActivityImage(resultUri, object : SaveImageListener {
                    override fun onImageSaved(imageKey: String, imageUri: String) {

                        // The notes are read when the image save completes, not when submit is
                        // tapped. The final field joins the first names with ", ", for example
                        // "Ana, Leo".
                        graph.firebaseDatabaseHelper.createActivity(
                            Activity("", studentIds!!,
                                System.currentTimeMillis(), requireView().findViewById<EditText>(R.id.notes).text.toString(),
                                ActionType.POTTY,pottySelected.toString(), imageKey,
                                imageUri,
                                graph.sessionManager.userProfile?.teacherId!!,
                                studentIds!!.values.joinToString(), false),
                            this@PottyFragment)
                    }

                    // Hides the progress bar and re-enables submit, leaving the chosen photo, note
                    // and students in place so the user can retry.
                    override fun onImageSaveFailed() {
                        Toast.makeText(getContext(),
                            "Failed to post.",
                            Toast.LENGTH_SHORT).show()
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
                    }
                })
            }
        }


        // Opens the cropper with guidelines and no initial padding. Passing this fragment routes
        // the result back to onActivityResult below.
        requireView().findViewById<ImageButton>(R.id.captureImage).setOnClickListener {
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f)
                .start(getContext()!!, this)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the cropper's request code is handled here. Other results go only to the superclass call
        // above.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                // The field is what submit reads.
                this.resultUri = result.uri
                Log.d("Image","image - ${result.uri.path}")
                // Hides the capture button once a photo is chosen, so the preview replaces it and
                // no second crop can be started from this screen.
                requireView().findViewById<ImageButton>(R.id.captureImage).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility = View.VISIBLE
                GlideApp.with(this)
                    .load(this.resultUri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(requireView().findViewById<ImageView>(R.id.imagePreview))
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged, and resultUri keeps any earlier value.
                Log.d("Image","image - ${result.error.message}")
            }
        }
    }

    companion object {
        /**
         * The cast requires the caller to pass an ArrayList. Any other List implementation throws
         * ClassCastException here.
         */
        fun newInstance(studentsList: List<Student>): PottyFragment {
            val pottyFragment = PottyFragment()
            val args = Bundle()
            args.putParcelableArrayList("students", studentsList as ArrayList<Student>)
            pottyFragment.arguments = args
            return pottyFragment
        }
    }

    /**
     * Called back by createActivity once the record is saved. It clears the photo, opens the
     * teacher home on its "actions" tab and finishes the host activity.
     */
    override fun onSuccess(pottyActivity: Activity) {
        Log.d("Food fragment", "Success")
        resultUri = null
        Toast.makeText(getApplication(),
            "Potty Activity posted successfully.",
            Toast.LENGTH_SHORT).show()
        val mainIntent = context?.let {
            it.teachersHomeIntent(graph.sessionManager.userProfile?.teacherId!!, "actions")
        }
        startActivity(mainIntent)
        activity?.finish()
    }

    /**
     * Restores the form so the same input can be submitted again. The photo, note, students and
     * selections are not cleared.
     */
    override fun onFailure() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
        Log.d("Food fragment", "Failure")
        Toast.makeText(activity, "Failed post food updates.", Toast.LENGTH_SHORT).show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PottyViewModel::class.java)
    }

}
