/*
 * Shows the students of a teacher's sections in a grid, lets the user select some of them, and
 * then acts on that selection according to the action type passed in the arguments. newInstance
 * stores the teacher details and action type in the arguments, and onCreateView copies them into
 * fields. onViewCreated fetches today's school attendance and fills the section spinner. Each
 * spinner selection builds a new StudentListAdapter from that section's students and its matching
 * attendance section. For attendance, the action button opens a status dialog that posts records
 * and creates an activity; for every other action type it opens the students screen with the
 * chosen students. The adapter field is the state these handlers share, and it stays null until
 * the spinner reports a selection.
 */
package com.mobile.android.kidojo.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.button.MaterialButton
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.activities.studentsActivityIntent
import com.mobile.android.kidojo.adapter.StudentListAdapter
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.common.SaveImageListener
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.Attendance
import com.mobile.android.kidojo.models.AttendanceAction
import com.mobile.android.kidojo.models.SchoolAttendance
import com.mobile.android.kidojo.models.SectionResponse
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.models.TeacherDetails
import com.mobile.android.kidojo.util.ActionListner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements ActionListner so that recordAttendance can pass this fragment to createActivity as
 * the result listener.
 */
class AttendanceFragment : BaseFragment(), ActionListner {

    private lateinit var viewModel: AttendanceViewModel
    /**
     * Replaced on every spinner selection. The button handlers read the current selection from
     * whichever adapter was built last.
     */
    var adapter: StudentListAdapter? = null
    /**
     * Read from the arguments in onCreateView. It sets the button label and chooses the branch
     * taken when the action button is pressed.
     */
    private var actionType: ActionType? = null


    companion object {
        /**
         * The list is cast to ArrayList because putParcelableArrayList only accepts an ArrayList,
         * so callers must pass that type or the cast throws ClassCastException.
         */
        fun newInstance(teacherDetails: List<TeacherDetails>, actionType: ActionType): AttendanceFragment {
            val fragment = AttendanceFragment()
            val args = Bundle()
            args.putParcelableArrayList("teacherDetails", teacherDetails as ArrayList<TeacherDetails>)
            args.putParcelable("actionType", actionType)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds one entry per section. Spinner positions index straight into this list, because the
     * spinner items are mapped from it in the same order.
     */
    private var teacherDetails: List<TeacherDetails>? = null

    /**
     * Shows, for example, "<activityText> successful." using the text carried by the activity that
     * was reported.
     */
    override fun onSuccess(activity: Activity) {

        Toast.makeText(getApplication(), "${activity.activityText} successful.", Toast.LENGTH_SHORT).show()
        Log.d("Attendance fragment","Success")
    }

    override fun onFailure() {
        Log.d("Attendance fragment","Failure")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        getActivity()?.setTitle("Attendance")

        // Read here so both fields are set before onViewCreated uses them.
        teacherDetails = arguments?.getParcelableArrayList("teacherDetails")
        actionType = arguments?.getParcelable("actionType")

        val rootView =  inflater.inflate(R.layout.attendance_fragment, container, false)
        // Consume all touches on the root view
        rootView.setOnTouchListener { _, _ -> true}
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(AttendanceViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the layout has no grid, control falls through to the code that hides the controls.
        if (requireView().findViewById<GridView>(R.id.studentsList) != null) {

            // The teacher and school ids are taken from the first entry only. Later entries supply
            // only their section and students.
            if(teacherDetails != null && teacherDetails!!.isNotEmpty()) {

                val students = teacherDetails?.get(0)?.studentList
                val teacherId = teacherDetails!!.get(0).teacherId
                val schoolId = teacherDetails!!.get(0).schoolId

                if (students != null) {
                    // The !! requires the arguments to carry an actionType; without one this
                    // throws before any data is loaded.
                    requireView()?.findViewById<AppCompatButton>(R.id.action)?.setText(setActionText(actionType!!))

                    // The network fetch runs on IO. All view work below moves to Main, because
                    // views may only be touched on the main thread. Destroying the view cancels it.
                    viewScope.launch {
                        // Fetches attendance for the literal day "today" for this school and
                        // teacher. The response is later matched to sections by name.
                        when (val result = graph.userProfileUseCase.getSchoolAttendance(
                            "today", schoolId, teacherId
                        )) {
                            is Result.Success<SchoolAttendance> -> {

                                withContext(Dispatchers.Main) {

                                    // The first teacher's first section, if the response has one.
                                    Log.d("Day attendance", "${result.data.teacherResponseList.firstOrNull()?.sectionResponse?.firstOrNull()?.section}")

                                    // Section names in teacherDetails order, so spinner position i
                                    // corresponds to teacherDetails[i].
                                    val section = teacherDetails?.map{
                                        it.section
                                    }

                                    val sections = ArrayAdapter<String>(getActivity(),
                                        R.layout.support_simple_spinner_dropdown_item, section)
                                    requireView()?.findViewById<AppCompatSpinner>(R.id.section)?.let {
                                        it.adapter = sections
                                    }

                                    // A Spinner reports onItemSelected for its initial position
                                    // once it is laid out, so the adapter for position 0 is
                                    // normally built without any user action.
                                    requireView().findViewById<AppCompatSpinner>(R.id.section).onItemSelectedListener =
                                        object : AdapterView.OnItemSelectedListener {
                                            override fun onNothingSelected(parent: AdapterView<*>?) {
                                                // Falls back to the first section when the spinner
                                                // reports no selection.
                                                val currentSection = teacherDetails?.get(0)?.section

                                                // Looks for the section by name only within the
                                                // first teacher response; if no section name
                                                // matches, the adapter gets null.
                                                val sectionResponse: SectionResponse? = result.data.teacherResponseList.firstOrNull()?.sectionResponse?.firstOrNull { it.section == currentSection }
                                                adapter = StudentListAdapter(getActivity(),teacherDetails!!.get(0).studentList as MutableList<Student>, sectionResponse,graph.firebaseDatabaseHelper)
                                                requireView()?.findViewById<GridView>(R.id.studentsList)?.let{
                                                    it.adapter = adapter
                                                }
                                            }

                                            override fun onItemSelected(parent: AdapterView<*>?,
                                                                        view: View?, position: Int, id: Long) {

                                                // For example, position 1 with
                                                // teacherDetails[1].section "B" selects the section
                                                // response named "B", and the grid is rebuilt from
                                                // teacherDetails[1].studentList.
                                                val sectionResponse: SectionResponse? = result.data.teacherResponseList.firstOrNull()?.sectionResponse?.firstOrNull { it.section == teacherDetails?.get(position)?.section }
                                                    adapter = StudentListAdapter(getActivity(),teacherDetails!!.get(position).studentList as MutableList<Student>, sectionResponse,graph.firebaseDatabaseHelper)
                                                requireView()?.findViewById<GridView>(R.id.studentsList)?.let{
                                                    it.adapter = adapter
                                                    it.choiceMode = GridView.CHOICE_MODE_SINGLE
                                                }
                                            }
                                        }

                                }
                            }
                            is Result.Failure<*> -> {
                                // On failure the spinner is never filled, so adapter stays null
                                // and the action button only shows the select-a-student toast.
                                Log.d("failed", "failed")
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(getActivity(), "Failed to get attendance.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }

                    }

                    // Registered straight away, before the fetch finishes, so it must handle a
                    // null adapter.
                    requireView()?.findViewById<AppCompatButton>(R.id.action)?.setOnClickListener {

                        adapter?.resetAnimationIndex()
                        // Selected positions are indices into the current adapter's studentList,
                        // not into teacherDetails.
                        val selectedStudents = adapter?.getSelectedItems()?.map {
                            adapter?.studentList?.get(it)
                        }

                        // Stops when nothing is selected or no adapter exists yet, so
                        // selectedStudents is non-null in every branch below.
                        if ((adapter?.getSelectedItemCount() ?: 0) == 0) {
                            Toast.makeText(
                                getActivity(),
                                "Please Select at least one Student.",
                                Toast.LENGTH_SHORT
                            ).show()
                            return@setOnClickListener
                        }
                        // ATTENDANCE stays on this screen through a dialog; every other listed
                        // type leaves for the students screen.
                        when (actionType) {

                            ActionType.ATTENDANCE -> {
                                submitAttendance()
                            }
                            ActionType.PHOTO -> {
                                submitPhoto(selectedStudents!!)
                            }
                            ActionType.FOOD -> {
                                submitFood(selectedStudents!!)
                            }
                            ActionType.LEARNING -> {
                                submitLearning(selectedStudents!!)
                            }
                            ActionType.NOTES -> {
                                submitNotes(selectedStudents!!)
                            }
                            ActionType.NAP -> {
                                submitNap(selectedStudents!!)
                            }
                            ActionType.POTTY -> {
                                submitPotty(selectedStudents!!)
                            }
                            ActionType.ASSIGNMENT -> {
                                submitAssignment(selectedStudents!!)
                            }
                            ActionType.NOTICE -> {
                                submitNotice(selectedStudents!!)
                            }
                            ActionType.EVENT -> {
                                submitEvent(selectedStudents!!)
                            }
                            else -> {
                            }
                        }

                    }

                    // Selects every position that is not already selected. For example, with
                    // firstVisiblePosition 4, position 6 uses grid child 2; an off-screen position
                    // has no child, so a fresh view from getView is passed. The !! requires a
                    // spinner selection to have built the adapter first.
                    requireView()?.findViewById<MaterialButton>(R.id.selectAll)?.setOnClickListener {

                        val grid = requireView().findViewById<GridView>(R.id.studentsList)
                        for (i in 0 until adapter!!.count) {
                            if (!adapter!!.getSelectedItems().contains(i))
                                adapter!!.toggleSelection(grid.getChildAt(i - grid.firstVisiblePosition) ?: adapter!!.getView(i, null, grid), i)
                        }
                    }

                    // Returns early so the code below, which hides the controls, runs only when
                    // there are no students to show.
                    return
                }
            }
        }

        // No students to show: hide the controls
        requireView()?.findViewById<AppCompatButton>(R.id.action)?.visibility = View.GONE
        requireView()?.findViewById<AppCompatTextView>(R.id.classText)?.visibility = View.GONE
        requireView()?.findViewById<AppCompatSpinner>(R.id.section)?.visibility = View.GONE
        requireView()?.findViewById<MaterialButton>(R.id.selectAll)?.visibility = View.GONE

    }


    /**
     * Each submitX method launches the students screen for its own ActionType with the selected
     * students, then finishes the host activity so it leaves the back stack. requireNoNulls throws
     * IllegalArgumentException if any selected position mapped to null.
     */
    private fun submitPhoto(studentsList : List<Student?>) {
        startActivity(getContext()?.let {
            it.studentsActivityIntent(
                ActionType.PHOTO
                ,studentsList.requireNoNulls())
        })
        getActivity()?.finish()
    }

    private fun submitFood(studentsList : List<Student?>) {
        startActivity(getContext()?.let {
            it.studentsActivityIntent(
                ActionType.FOOD
                ,studentsList.requireNoNulls())
        })
        getActivity()?.finish()
    }

    private fun submitLearning(studentsList : List<Student?>) {
        startActivity(getContext()?.let {
            it.studentsActivityIntent(
                ActionType.LEARNING
                ,studentsList.requireNoNulls())
        })
        getActivity()?.finish()
    }

    private fun submitNotes(studentsList : List<Student?>) {
        startActivity(getContext()?.let {
            it.studentsActivityIntent(
                ActionType.NOTES
                ,studentsList.requireNoNulls())
        })
        getActivity()?.finish()
    }

    private fun submitNap(studentsList : List<Student?>) {
        startActivity(getContext()?.let {
            it.studentsActivityIntent(
                ActionType.NAP
                ,studentsList.requireNoNulls())
        })
        getActivity()?.finish()
    }

    private fun submitPotty(studentsList : List<Student?>) {
        startActivity(getContext()?.let {
            it.studentsActivityIntent(
                ActionType.POTTY
                ,studentsList.requireNoNulls())
        })
        getActivity()?.finish()
    }

    /**
     * Same pattern as the other submit methods, using the ASSIGNMENT type.
     */
    private fun submitAssignment(studentsList : List<Student?>) {
        // send students list to assignment screen
        startActivity(getContext()?.let {
            it.studentsActivityIntent(
                ActionType.ASSIGNMENT
                ,studentsList.requireNoNulls())
        })
        getActivity()?.finish()
    }

    private fun submitNotice(studentsList : List<Student?>) {
        startActivity(getContext()?.let {
            it.studentsActivityIntent(
                ActionType.NOTICE
                ,studentsList.requireNoNulls())
        })
        getActivity()?.finish()
    }

    private fun submitEvent(studentsList : List<Student?>) {
        startActivity(getContext()?.let {
            it.studentsActivityIntent(
                ActionType.EVENT
                ,studentsList.requireNoNulls())
        })
        getActivity()?.finish()
    }

    /**
     * Asks for a status, then sends the current selection to recordAttendance together with the
     * section of the first selected student.
     */
    private fun submitAttendance() {

        // The order here must match the 0, 1 and 2 branches below, because the dialog reports the
        // tapped index.
        val items = arrayOf<CharSequence>("check in", "check out","absent")
        // Creating and Building the Dialog
        val builder = AlertDialog.Builder(getContext())
        builder.setTitle("Select Status")
        builder.setItems(items){ dialog, which ->

            dialog.dismiss()
            // Get the dialog selected item
            val attendanceAction = when(which)
            {
                0 -> {
                    AttendanceAction.CHECKIN
                }
                1 -> {
                    AttendanceAction.CHECKOUT
                }
                2 -> {
                    AttendanceAction.ABSENT
                }

                else -> {
                    // An unexpected index yields null, and the null falls through the second when
                    // without recording anything.
                    null
                }
            }

            Log.d("Attendance fragment: ","size: ${adapter?.getSelectedItems()?.size}")
            Log.d("Attendance fragment: ","list: ${adapter?.getSelectedItems()}")

            // Builds a studentId-to-firstName map. Duplicate ids collapse to one key; for example,
            // two selections with id "s1" leave a single entry holding the later name.
            val selectedStudents = adapter?.getSelectedItems()?.map {
                adapter!!.studentList!!.get(it).studentId to adapter!!.studentList!!.get(it).firstName
            }?.toMap()

            // first() needs at least one selected position, which the action button's
            // empty-selection check provides.
            val section = adapter?.studentList?.get(adapter!!.getSelectedItems()!!.first())?.section

            when(attendanceAction)
            {
                AttendanceAction.CHECKIN -> {

                    recordAttendance(AttendanceAction.CHECKIN,selectedStudents,section)
                }
                AttendanceAction.CHECKOUT -> {

                    recordAttendance(AttendanceAction.CHECKOUT,selectedStudents,section)
                }
                AttendanceAction.ABSENT -> {

                    recordAttendance(AttendanceAction.ABSENT,selectedStudents,section)
                }
                else -> {
                }
            }

        }
        builder.show()

    }

    /**
     * Runs two separate steps that are not ordered relative to each other. One saves an activity
     * record through firebaseDatabaseHelper; the other posts attendance on a coroutine and then
     * updates the cached attendance and the adapter.
     */
    private fun recordAttendance(
        attendanceAction: AttendanceAction,
        studentIds: Map<String, String>?,
        section : String?
    ) {

        Log.d("Student Ids",studentIds.toString())
        // This scope is created per call and is not tied to the view lifecycle.
        val scope = CoroutineScope(Dispatchers.IO)

        // One Attendance per selected student id, all with the same status string.
        val reqObj : List<Attendance> ? = studentIds?.keys?.map{
            Attendance(attendanceAction.status,it)
        }
        // A null image is passed; the resulting key and uri are stored in the activity created
        // from the callback.
        graph.firebaseDatabaseHelper.saveActivityImage(null, object : SaveImageListener {
            override fun onImageSaved(imageKey: String, imageUri: String) {

                // The student map is cast to non-null here, and the !! requires a loaded user
                // profile with a teacherId.
                graph.firebaseDatabaseHelper.createActivity(
                    Activity(
                        "",studentIds as Map<String, String>,System.currentTimeMillis(),
                        attendanceAction.status,ActionType.ATTENDANCE, attendanceAction.status,
                        imageKey, imageUri,graph.sessionManager.userProfile?.teacherId!!, "",false
                        ),this@AttendanceFragment
                )
            }

            // Only the activity record fails here; the attendance post launched below runs either
            // way.
            override fun onImageSaveFailed() {
                Toast.makeText(getContext(),"Failed to post attendance." , Toast.LENGTH_SHORT).show()
            }
        })
        // The network call runs on IO, and the result is handled on Main because it touches the
        // adapter and shows toasts.
        scope.launch {
            val result = graph.userProfileUseCase.postAttendance(reqObj!!)

            withContext(Dispatchers.Main) {

                when (result) {

                    is Result.Success<Unit> -> {

                        Log.d("Attendance", "Success")
                        // The !! requires the local repository to already hold an attendance
                        // snapshot.
                        val attendance = graph.userProfileLocalRepository.attendance!!

                        val sectionResponse: SectionResponse? = attendance.teacherResponseList.firstOrNull()?.sectionResponse?.firstOrNull { response ->
                                    Log.d("section filter",response.section)
                                    response.section == section
                        }

                        // Mutates the cached objects in place; the list that map returns is
                        // discarded. For example, with {"s1": "Ann"} and CHECKIN, only s1's
                        // checkIn becomes "Y".
                        sectionResponse?.studentResponses?.map {list ->

                            Log.d("comparing",list.studentId)
                            if(studentIds!!.containsKey(list.studentId))
                            {
                                Log.d("matched","matched")

                                when(attendanceAction) {
                                    AttendanceAction.CHECKIN -> {
                                        list.attendance.checkIn = "Y"
                                    }
                                    AttendanceAction.CHECKOUT -> {
                                        list.attendance.checkOut = "Y"
                                    }
                                    AttendanceAction.ABSENT -> {
                                        list.attendance.absent = "Y"
                                    }
                                    else -> {
                                        list.attendance.absent = "Y"
                                    }
                                }
                            }
                        }

                        Log.d("modified list",": ${graph.userProfileLocalRepository.attendance}")
                        adapter?.let{
                            val attendance = graph.userProfileLocalRepository.attendance
                            // Gives the adapter the section object read again from the same cache,
                            // so it carries the flags set above.
                            it.sectionResponse = attendance!!.teacherResponseList.firstOrNull()?.sectionResponse?.firstOrNull { response ->
                                response.section == section
                            }
                        }
                        // Clears the selection only on success; after a failure the selection
                        // stays so the user can retry.
                        adapter?.clearSelections()
                    }
                    is Result.Failure<*> -> {
                        System.out.println("${result.error.throwable?.message}")
                        // Uses context?.let because the fragment may no longer be attached when
                        // the result arrives.
                        context?.let { Toast.makeText(it, "Failed to post attendance.", Toast.LENGTH_SHORT).show() }
                    }
                }
            }

        }

    }

    /**
     * Sets the action button label. This when has no else branch, so a new ActionType value must
     * be given a label here before the code compiles.
     */
    private fun setActionText(actionType: ActionType): String {
        return when(actionType)
        {
            ActionType.PHOTO -> {
                "Take Photo"
            }
            ActionType.ATTENDANCE -> {
                "Attendance"
            }
            ActionType.FOOD -> {
                "Food"
            }
            ActionType.LEARNING -> {
                "Learning"
            }
            ActionType.NOTES -> {
                "Notes"
            }
            ActionType.NAP -> {
                "Nap"
            }
            ActionType.POTTY -> {
                "Potty"
            }
            ActionType.ASSIGNMENT -> {
                "Assignment"
            }
            ActionType.NOTICE -> {
                "Notice"
            }
            ActionType.EVENT -> {
                "Event"
            }
        }
    }
}
