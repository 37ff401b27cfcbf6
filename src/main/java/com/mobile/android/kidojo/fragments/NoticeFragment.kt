/*
 * Lets a teacher post a notice to a set of students passed in through the fragment arguments, with
 * an optional cropped image. Each student is shown as a closable chip, and closing a chip also
 * removes that student from the shared list that submit reads. Submit checks that at least one
 * chip remains and that there is either an image or a non-blank note. It then passes resultUri to
 * saveActivityImage on an IO coroutine and, once the image step reports back, builds a NOTICE
 * Activity. createActivity answers through the ActionListner callbacks onSuccess and onFailure.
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
import java.util.ArrayList
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NoticeFragment : BaseFragment(), ActionListner {

    companion object {
        /**
         * The cast needs callers to pass an actual ArrayList, or it throws ClassCastException. The
         * list is stored under "students", the key onViewCreated reads back.
         */
        fun newInstance(studentsList: List<Student>): NoticeFragment {
            val frag = NoticeFragment()
            val args = Bundle()
            args.putParcelableArrayList("students", studentsList as ArrayList<Student>)
            frag.arguments = args
            return frag
        }
    }

    /**
     * URI of the cropped image. onActivityResult sets it and onSuccess clears it. While it is
     * null, submit requires a note.
     */
    private var resultUri: Uri? = null
    private lateinit var viewModel: NoticeViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.title = "Notice"
        val view = inflater.inflate(R.layout.notice_fragment, container, false)
        // Returning true consumes every touch on the root layout, so taps on empty areas are not
        // handled by views beneath this fragment.
        view.setOnTouchListener { v, event -> true }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(NoticeViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val studentsList = arguments?.getParcelableArrayList<Student>("students")
        studentsList?.forEach {
            val chip = Chip(context)
            chip.text = "${it.firstName} ${it.lastName}"
            chip.chipIcon =
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_account_circle_black_24dp
                )
            // The close icon is what lets the teacher drop a student before posting.
            chip.isCloseIconVisible = true
            chip.setChipIconTintResource(R.color.mtrl_chip_close_icon_tint)
            chip.isClickable = true
            chip.isCheckable = false
            requireView().findViewById<ChipGroup>(R.id.noticeStudents).addView(chip)
            // Closing a chip also drops its student from the list that submit sends.
            val student = it
            chip.setOnCloseIconClickListener {
                requireView().findViewById<ChipGroup>(R.id.noticeStudents).removeView(chip)
                studentsList?.remove(student)
            }
        }
        // Uses the device default locale, so 2:05 PM shows as "Today 2:05 PM". This label is
        // display only: the stored time is System.currentTimeMillis() taken when the image step
        // succeeds.
        val timeInString = SimpleDateFormat("h:mm a").format(Calendar.getInstance().time)
        requireView().findViewById<TextView>(R.id.noticeCreatedDate).text = "Today $timeInString"

        requireView().findViewById<MaterialButton>(R.id.submit).setOnClickListener {
            // The chip count and studentsList shrink together in the close listener, so checking
            // the chips also covers the list.
            if (requireView().findViewById<ChipGroup>(R.id.noticeStudents).childCount == 0) {
                Toast.makeText(
                    activity,
                    "Make sure you have selected Student.",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // A note is only required when no image was picked
            if (resultUri == null) {
                val notes = requireView().findViewById<EditText>(R.id.notes).text
                if (notes.isBlank()) {
                    Toast.makeText(activity, "Make sure to add a note.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            val scope = CoroutineScope(Dispatchers.IO)
            // Submit stays disabled until onImageSaveFailed or onFailure turns it back on, so a
            // second tap cannot start a duplicate post.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = false
            // Maps student id to first name and skips students with no id. For example, [("a",
            // Ann), (null, Bob)] gives {"a"="Ann"}. If two students share an id, toMap keeps the
            // later one.
            val studentMap = studentsList?.filter { it.studentId != null }?.map { x -> x.studentId to x.firstName }?.toMap()
            scope.launch {
                graph.firebaseDatabaseHelper.saveActivityImage(
                    resultUri,
                    object : SaveImageListener {
                        override fun onImageSaved(imageKey: String, imageUri: String) {
                            // The note is read from the EditText when this callback runs, not when
                            // submit was tapped. teacherId!! throws if the session has no profile.
                            // The names field joins the first names with ", ", so
                            // {"a"="Ann","b"="Ben"} gives "Ann, Ben".
                            graph.firebaseDatabaseHelper.createActivity(
                                Activity(
                                    "",
                                    studentMap as Map<String, String>,
                                    System.currentTimeMillis(),
                                    requireView().findViewById<EditText>(R.id.notes).text.toString(),
                                    ActionType.NOTICE,
                                    "",
                                    imageKey,
                                    imageUri,
                                    graph.sessionManager.userProfile?.teacherId!!,
                                    studentMap!!.values.joinToString(),
                                    false
                                ),
                                this@NoticeFragment
                            )
                        }

                        // Hides the progress bar and re-enables submit so the teacher can retry.
                        // resultUri is kept.
                        override fun onImageSaveFailed() {
                            Toast.makeText(context, "Failed to post Notice.", Toast.LENGTH_SHORT)
                                .show()
                            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
                        }
                    })
            }
        }

        requireView().findViewById<ImageButton>(R.id.captureImage).setOnClickListener {
            // A zero padding ratio makes the first crop window cover the whole image. Passing this
            // routes the result to this fragment's onActivityResult.
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f).start(context!!, this)

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only crop results are handled here. A cancelled crop matches neither branch below, so
        // the view and resultUri stay as they were.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == android.app.Activity.RESULT_OK) {
                resultUri = result.uri
                Log.d("Image", "image - ${result.uri.path}")
                // Hiding the capture button leaves no button on this screen for picking another
                // image after one is chosen.
                requireView().findViewById<ImageButton>(R.id.captureImage).visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.imagePreview).visibility =
                    View.VISIBLE
                // The placeholder is shown while the cropped file loads into the preview.
                GlideApp.with(this).load(resultUri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(requireView().findViewById(R.id.imagePreview))
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Errors are only logged; resultUri keeps its previous value.
                Log.d("Image", "image - ${result.error.message}")
            }
        }
    }

    /**
     * Called by createActivity once the notice is stored. It clears the image, opens the teacher
     * home on "actions" and finishes the host activity, so Back does not return to the form.
     */
    override fun onSuccess(noticeActivity: Activity) {
        Log.d("Notice fragment", "Success")
        resultUri = null
        Toast.makeText(
            getApplication(),
            "Notice Activity posted successfully.",
            Toast.LENGTH_SHORT
        ).show()
        val intent =
            context?.teachersHomeIntent(
                graph.sessionManager.userProfile?.teacherId!!,
                "actions"
            )
        startActivity(intent)
        activity?.finish()
    }

    /**
     * Restores the form for a retry. The note and resultUri are kept, so a retry resends the same
     * content.
     */
    override fun onFailure() {
        Log.d("Notice fragment", "Failure")
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.submit).isEnabled = true
        Toast.makeText(
            activity,
            "Failed post food updates.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
