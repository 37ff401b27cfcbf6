/*
 * Drives the teacher's screens end to end: marking attendance from the grid's action dialog,
 * validating and posting every action form with a cropped image, listing and deleting the
 * teacher's own posts, and signing out. Results are checked in three places: bubble colours read
 * from colour filters, today's attendance served by the backend, and activity records read from
 * the database's "activities" path. teacherHome signs in and launches. grid waits for the
 * attendance fragment and selects a section. record and openForm tap students and the action
 * button. crop runs the picker and cropper round trip. rows and colours lay views out at a fixed
 * size so their children exist.
 */
package com.mobile.android.kidojo

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mobile.android.kidojo.activities.AuthenticationChooserActivity
import com.mobile.android.kidojo.activities.HomeActivity
import com.mobile.android.kidojo.activities.MyActivitiesActivity
import com.mobile.android.kidojo.activities.StudentsActivity
import com.mobile.android.kidojo.activities.TeacherHomeActivity
import com.mobile.android.kidojo.fragments.ActionsFragment
import com.mobile.android.kidojo.fragments.AttendanceFragment
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.Student
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Attendance, the teacher's actions and the teacher's posts, as grace.teacher drives them. */
class TeacherTest : AppTest() {

    /**
     * A bubble's mark is read back by matching its colour filter against a MULTIPLY filter built
     * from each of these four colours.
     */
    private val none = Color.TRANSPARENT
    private val inColor = Color.GREEN
    private val outColor = Color.GRAY
    private val absentColor = Color.RED

    @Test
    fun checkInRecordsAttendanceAndColoursTheGrid() {
        val home = teacherHome()
        val grid = grid(home, "Sunflowers")
        // Sunflowers starts with only its second student checked in.
        assertEquals(listOf(none, inColor, none), colours(grid))
        // Student 0 with dialog item 0 records a check-in, as the backend's checkIn "Y" and the
        // activity text confirm.
        record(home, grid, 0, 0)
        waitFor("Emma green") { colours(grid) == listOf(inColor, inColor, none) }
        assertEquals("Y", attendance("student1")["checkIn"].asString)
        // One attendance mark writes exactly one ATTENDANCE activity, keyed by student id with the
        // student's name.
        val activity = activities().single()
        assertEquals(listOf("ATTENDANCE", "check-in", "teacher1", mapOf("student1" to "Emma")),
            listOf(activity["activityType"], activity["activityText"], activity["createdBy"], activity["studentId"]))
        assertEquals("check-in successful.", ShadowToast.getTextOfLatestToast())
        whileBackendDown {
            // With the backend down, marking student 1 with item 1 fails, and the failure is told
            // by toast.
            record(home, grid, 1, 1)
            waitFor("failure told") { ShadowToast.showedToast("Failed to post attendance.") }
        }
    }

    @Test
    fun homeTappedOrLeftBeforeItsDetailsComeShowsThemOnReturn() {
        signIn(TEACHER)
        val splash = launch()
        var intent: Intent? = null
        // The splash's start of the home is captured so that the home can be built by hand with
        // the same intent.
        waitFor("teacher home started") { intent = shadowOf(splash).nextStartedActivity; intent != null }
        val home = whileBackendBusy {
            Robolectric.buildActivity(TeacherHomeActivity::class.java, intent).setup().also {
                val navigation = it.get().findViewById<BottomNavigationView>(R.id.navigation)
                // The tabs are switched back and forth before the teacher's details have arrived.
                navigation.selectedItemId = R.id.navigation_actions
                navigation.selectedItemId = R.id.navigation_attendance
                // The teacher leaves the app; the screen's state is saved.
                it.pause().saveInstanceState(Bundle()).stop()
            }
        }
        // The attendance fragment is in place once the details arrive, even though the screen was
        // stopped.
        waitFor("details") { home.get().supportFragmentManager.findFragmentById(R.id.frame) is AttendanceFragment }
        home.start().resume()
        grid(home.get(), "Sunflowers")
    }

    @Test
    fun attendanceRefusesNoSelectionAndSelectAllTakesTheSectionShown() {
        val home = teacherHome()
        grid(home, "Sunflowers")
        // With nobody selected, the action button only shows a toast and opens no dialog.
        assertEquals("Please Select at least one Student.", toastOf(home.findViewById(R.id.action)))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val grid = grid(home, "Tulips")
        // Tulips starts as unmarked, absent and checked out.
        assertEquals(listOf(none, absentColor, outColor), colours(grid))
        home.findViewById<View>(R.id.selectAll).performClick()
        // With everyone selected, item 1 records a check-out for the whole section shown.
        record(home, grid, null, 1)
        // All three get checkOut "Y" at the backend, yet the absent student's bubble stays red, so
        // absent shows over checked out.
        waitFor("Tulips checked out") { colours(grid) == listOf(outColor, absentColor, outColor) }
        assertEquals(listOf("Y", "Y", "Y"), listOf("student2", "student4", "student6").map { attendance(it)["checkOut"].asString })
        // One activity covers the whole selection, with all three students as keys.
        assertEquals(setOf("student2", "student4", "student6"), (activities().single()["studentId"] as Map<*, *>).keys)
        // Item 2 marks the first student absent.
        record(home, grid, 0, 2)
        waitFor("Liam absent") { colours(grid)[0] == absentColor }
        assertEquals("Y", attendance("student2")["absent"].asString)
        assertEquals(setOf("check-out", "absent"), activities().map { it["activityText"] }.toSet())
    }

    @Test
    fun foodPostReachesTheParentsSchoolTab() {
        var home = actionsTab()
        val form = openForm(home, R.id.food, "Tulips")
        (form.findViewById<ChipGroup>(R.id.foodSelection).getChildAt(0) as Chip).performClick()
        form.findViewById<EditText>(R.id.notes).setText("Pasta and peas")
        form.findViewById<View>(R.id.submit).performClick()
        // Submitting returns to the teacher home, and the tab is waited for before the database is
        // read.
        home = next(form) as TeacherHomeActivity
        actions(home)
        val food = activities().single()
        // No image was added, so imagePath is empty.
        assertEquals(listOf("FOOD", "Solid", "Pasta and peas", mapOf("student2" to "Liam"), ""),
            listOf(food["activityType"], food["activityText"], food["notes"], food["studentId"], food["imagePath"]))

        signIn(PARENT)
        val parent = next(launch()) as HomeActivity
        parent.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_school
        val row = rows(parent) { it.supportFragmentManager.findFragmentById(R.id.scrollView)?.view?.findViewById(R.id.activities) }.single()
        // The parent's row shows the activity text and the notes joined by " - ".
        assertEquals("Liam had food.", row.findViewById<TextView>(R.id.authorName).text.toString())
        assertEquals("Solid - Pasta and peas", row.findViewById<TextView>(R.id.description).text.toString())
    }

    /** An action's card and form: its student chips, type chips, image button, first type's text and note refusal. */
    private class Form(val type: ActionType, val card: Int, val students: Int, val choices: Int?, val image: Int,
                       val text: String, val noteRefusal: String = "Make sure to add a note.")

    /**
     * Every form except PHOTO picks its picture through this shared button.
     */
    private val capture = R.id.captureImage
    /**
     * This list's order is also the posting order, which the test checks against records sorted by
     * createDate.
     */
    private val forms = listOf(
            Form(ActionType.PHOTO, R.id.photo, R.id.chipGroup, null, R.id.imageButton, "", "Make sure to add an image or notes."),
            Form(ActionType.FOOD, R.id.food, R.id.foodStudents, R.id.foodSelection, capture, "Solid", "Make sure to add a note or image."),
            Form(ActionType.LEARNING, R.id.learning, R.id.learningStudents, R.id.learningSelection, capture, "[Math]"),
            Form(ActionType.NOTES, R.id.notes, R.id.notesStudents, R.id.notesSelection, capture, "[Well Done]"),
            Form(ActionType.NAP, R.id.nap, R.id.napStudents, R.id.napSelection, capture, "[Start]"),
            Form(ActionType.POTTY, R.id.potty, R.id.pottyStudents, R.id.pottySelection, capture, "[Potty]"),
            Form(ActionType.ASSIGNMENT, R.id.assignment, R.id.assignmentStudents, null, capture, ""),
            Form(ActionType.NOTICE, R.id.notice, R.id.noticeStudents, null, capture, ""),
            Form(ActionType.EVENT, R.id.event, R.id.eventStudents, null, capture, ""))

    @Test
    fun everyFormRefusesMissingInputAndPostsWithACroppedImage() {
        var home = actionsTab()
        for (f in forms) {
            var form = openForm(home, f.card, "Sunflowers")
            (form.findViewById<ChipGroup>(f.students).getChildAt(0) as Chip).performCloseIconClick()
            assertEquals(f.type.name, "Make sure you have selected Student.", toastOf(form.findViewById(R.id.submit)))
            // The Up item returns to the home, and the form is opened again with its student.
            shadowOf(form).clickMenuItem(android.R.id.home)
            home = next(form) as TeacherHomeActivity
            form = openForm(home, f.card, "Sunflowers")
            // FOOD first demands a food type. Every other form refuses on a missing note or image
            // straight away.
            val refusal = if (f.type == ActionType.FOOD) "Select Food Type" else f.noteRefusal
            assertEquals(f.type.name, refusal, toastOf(form.findViewById(R.id.submit)))
            // After the type chip is tapped, the note rule is what still refuses.
            f.choices?.let { (form.findViewById<ChipGroup>(it).getChildAt(0) as Chip).performClick() }
            assertEquals(f.type.name, f.noteRefusal, toastOf(form.findViewById(R.id.submit)))
            // The cropped image alone satisfies the note rule, so the form posts without notes.
            crop(form, f.image)
            form.findViewById<View>(R.id.submit).performClick()
            home = next(form) as TeacherHomeActivity
            actions(home)
        }
        // Sorting by createDate puts the records in the order they were posted.
        val posted = activities().sortedBy { it["createDate"] as Long }
        assertEquals(forms.map { it.type.name }, posted.map { it["activityType"] })
        assertEquals(forms.map { it.text }, posted.map { it["activityText"] })
        posted.forEach {
            assertEquals(mapOf("student1" to "Emma"), it["studentId"])
            assertEquals("Emma", it["studentName"])
            // Each record's image path is built from its imageKey, and that object has to exist in
            // storage.
            val image = "gs://your-project-id.appspot.com/images/${it["imageKey"]}"
            assertTrue(FirebaseStorage.objects.containsKey(image))
            assertEquals(image, it["imagePath"])
        }
    }

    @Test
    fun everyFormSendsTheChipsLeftAndCanBeSentAgainAfterAFailedUpload() {
        var home = actionsTab()
        for (f in forms) {
            // With count 2, the first two Sunflowers students are selected. Removing the first
            // chip leaves only student3, who must be the one posted.
            val form = openForm(home, f.card, "Sunflowers", 2)
            (form.findViewById<ChipGroup>(f.students).getChildAt(0) as Chip).performCloseIconClick()
            f.choices?.let { (form.findViewById<ChipGroup>(it).getChildAt(0) as Chip).performClick() }
            // The cropped picture is gone before it is sent: the upload fails and the form stays usable.
            crop(form, f.image).delete()
            form.findViewById<View>(R.id.submit).performClick()
            // A failed upload re-enables submit and hides the progress bar, so the form can be
            // sent again.
            waitFor("${f.type} upload failed") { form.findViewById<View>(R.id.submit).isEnabled }
            assertEquals(f.type.name, View.GONE, form.findViewById<View>(R.id.progressBar).visibility)
            crop(form, f.image)
            form.findViewById<View>(R.id.submit).performClick()
            home = next(form) as TeacherHomeActivity
            actions(home)
        }
        val posted = activities()
        // One record per form: the failed attempts wrote nothing.
        assertEquals(forms.size, posted.size)
        posted.forEach { assertEquals(listOf(mapOf("student3" to "Ava"), "Ava"), listOf(it["studentId"], it["studentName"])) }
    }

    @Test
    fun myPostsListsOwnActivitiesNewestFirstAndDeletesAfterYes() {
        val home = teacherHome()
        record(home, grid(home, "Sunflowers"), 0, 0)
        waitFor("check-in saved") { activities().isNotEmpty() }
        val db = FirebaseDatabase.getInstance().reference.child("activities")
        // The extra records are stamped a minute after the check-in, so they sort above it.
        val later = System.currentTimeMillis() + 60_000
        db.child("n1").setValue(Activity("", mapOf("student2" to "Liam"), later, "Picnic friday", ActionType.NOTICE, "", "", "", "teacher1", "", false).toMap("n1"))
        // This record belongs to another teacher id and must stay out of the list.
        db.child("x1").setValue(Activity("", mapOf("student2" to "Liam"), later, "Not hers", ActionType.NAP, "", "", "", "teacher9", "", false).toMap("x1"))
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.myPosts, 0)
        val posts = next(home) as MyActivitiesActivity
        val titles = { rows(posts) { it.findViewById(R.id.activities) }.map { it.findViewById<TextView>(R.id.authorName).text.toString() } }
        // Only teacher1's records are listed, newest first.
        assertEquals(listOf("School added a notice.", "Emma check-in"), titles())
        // No is tried first on the top row and must keep it; Yes then deletes it.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            rows(posts) { it.findViewById(R.id.activities) }[0].findViewById<View>(R.id.delete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            waitFor { true }
        }
        assertEquals("Activity deleted successfully.", ShadowToast.getTextOfLatestToast())
        // The check-in and the other teacher's record remain, so Yes removed only the notice.
        assertEquals(setOf("check-in", "Not hers"), activities().map { it["activityText"].toString().ifEmpty { it["notes"] } }.toSet())
        waitFor("list follows") { titles() == listOf("Emma check-in") }
    }

    @Test
    fun signOutLeavesNothingOfTheTeacher() {
        val home = teacherHome()
        grid(home, "Sunflowers")
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.logout, 0)
        assertTrue(next(home) is AuthenticationChooserActivity)
        // Sign-out clears the stored profile, the cached attendance and the teacher details.
        assertEquals(listOf(null, null), listOf(graph.sessionManager.userProfile, graph.userProfileLocalRepository.attendance))
        assertTrue(graph.userProfileLocalRepository.teacherDetails.isEmpty())
    }

    private fun teacherHome(): TeacherHomeActivity {
        signIn(TEACHER)
        return next(launch()) as TeacherHomeActivity
    }

    /** The teacher home switched to its actions tab once its attendance tab has loaded. */
    private fun actionsTab(): TeacherHomeActivity {
        val home = teacherHome()
        // The grid is waited for first so the attendance tab has loaded before the tab is
        // switched.
        grid(home, "Sunflowers")
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_actions
        return home
    }

    /** Idles, letting the clock run so that layout passes and posted frames happen. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** The attendance fragment's grid, turned to [section] with the spinner, laid out. */
    private fun grid(home: AppCompatActivity, section: String): GridView {
        lateinit var grid: GridView
        // The whole body runs again on each pass: it finds the fragment, moves the spinner to the
        // section if needed, and is done only when the grid's first item belongs to that section.
        waitFor("grid of $section") {
            settle()
            val view = (home.supportFragmentManager.findFragmentById(R.id.frame) as? AttendanceFragment)?.view
            val spinner = view?.findViewById<AppCompatSpinner>(R.id.section)
            val position = (0 until (spinner?.adapter?.count ?: 0)).firstOrNull { spinner!!.adapter.getItem(it) == section }
            // Selecting only when the position differs keeps repeated passes from re-selecting the
            // same section.
            if (position != null && spinner!!.selectedItemPosition != position) spinner.setSelection(position)
            grid = view?.findViewById(R.id.studentsList) ?: return@waitFor false
            (grid.adapter?.getItem(0) as? Student)?.section == section
        }
        return grid
    }

    private fun layOut(view: View) {
        // A measure and layout at a fixed 1080×1920 makes the adapter view create its visible
        // children before getChildAt is called.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** The attendance mark colour of each student shown. */
    private fun colours(grid: GridView): List<Int> {
        layOut(grid)
        return (0 until grid.childCount).map { i ->
            val filter = grid.getChildAt(i).findViewById<ImageView>(R.id.bubble).colorFilter
            // first throws if a bubble's filter matches none of the four colours.
            listOf(none, inColor, outColor, absentColor).first { PorterDuffColorFilter(it, PorterDuff.Mode.MULTIPLY) == filter }
        }
    }

    /** Taps student [student] (none: keep the selection), the action button and status [item] of the dialog. */
    private fun record(home: AppCompatActivity, grid: GridView, student: Int?, item: Int) {
        if (student != null) {
            layOut(grid)
            // The student is tapped on its icon container after layout, so child [student] exists.
            grid.getChildAt(student).findViewById<View>(R.id.icon_container).performClick()
        }
        home.findViewById<View>(R.id.action).performClick()
        // [item] is the dialog list's position, as used by the tests: 0 check-in, 1 check-out, 2
        // absent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    private fun toastOf(button: View): String? {
        // Clearing earlier toasts makes a null result mean the click showed none.
        ShadowToast.reset()
        button.performClick()
        waitFor { true }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun actions(home: AppCompatActivity) =
        waitFor("actions tab") { settle(); home.supportFragmentManager.findFragmentById(R.id.frame) is ActionsFragment }

    /** From the actions tab: [card], the first [count] students of [section], the action button; the form screen. */
    private fun openForm(home: AppCompatActivity, card: Int, section: String, count: Int = 1): StudentsActivity {
        // The actions tab must be present before its card can be clicked.
        actions(home)
        home.findViewById<View>(card).performClick()
        val grid = grid(home, section)
        layOut(grid)
        // The first [count] children are tapped, so count must not exceed the students laid out.
        repeat(count) { grid.getChildAt(it).findViewById<View>(R.id.icon_container).performClick() }
        home.findViewById<View>(R.id.action).performClick()
        return next(home) as StudentsActivity
    }

    /** Picks a picture with the form's [button], crops it in the cropper stand-in and hands the result back; the cropped file. */
    private fun crop(form: StudentsActivity, button: Int): File {
        val picture = File(form.cacheDir, "picture.png")
        // The picture is rewritten in the form's cache on every call.
        picture.writeBytes(png(40, 30))
        // The previous next pick is restored once the cropper is open, so only this crop uses the
        // picture.
        val before = CropImage.nextPick
        CropImage.nextPick = android.net.Uri.fromFile(picture)
        form.findViewById<View>(button).performClick()
        val request = shadowOf(form).nextStartedActivityForResult
        // The same start is also taken off the plain list, so a later next(form) does not see the
        // cropper.
        shadowOf(form).nextStartedActivity // the same start, taken off the plain list too
        val cropper = open<android.app.Activity>(request.intent)
        CropImage.nextPick = before
        cropper.findViewById<View>(android.R.id.button1).performClick()
        // The result is delivered by hand, and the preview must then be visible.
        shadowOf(form).receiveResult(request.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        waitFor { true }
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.imagePreview).visibility)
        // The returned file is the cropper's output, so a caller can delete it to make the upload
        // fail.
        return File(CropImage.getActivityResult(shadowOf(cropper).resultIntent).uri.path!!)
    }

    /** The rows of the recycler view [find] gives, once it has some. */
    private fun <A : AppCompatActivity> rows(screen: A, find: (A) -> RecyclerView?): List<View> {
        var rows = emptyList<View>()
        waitFor("rows") {
            settle()
            // A list that cannot be found yet makes this pass fail, and it is tried again.
            val list = find(screen) ?: return@waitFor false
            layOut(list)
            rows = (0 until list.childCount).map { list.getChildAt(it) }
            rows.isNotEmpty()
        }
        return rows
    }

    /** Every activity in the database stand-in. */
    @Suppress("UNCHECKED_CAST")
    private fun activities(): List<Map<String, Any?>> =
        (read("activities") as Map<String, Map<String, Any?>>?)?.values?.toList() ?: emptyList()

    /** Today's attendance of [student] as the backend stand-in serves it. */
    private fun attendance(student: String): JsonObject =
        JsonParser().parse(URL("${backend.baseUrl}attendance/all/today?schoolId=school1&teacherId=teacher1").readText())
            .asJsonObject.getAsJsonArray("teacherResponseList")[0].asJsonObject.getAsJsonArray("sectionResponse")
            .flatMap { it.asJsonObject.getAsJsonArray("studentResponses") }.map { it.asJsonObject }
            .first { it["studentId"].asString == student }.getAsJsonObject("attendance")
}
