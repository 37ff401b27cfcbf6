/*
 * Binds StudentListAdapter and ActivitiesAdapter straight into views hosted by a bare
 * AppCompatActivity, then checks what each row shows. The grid part checks each attendance
 * bubble's colour, that selection toggles and survives a rebuilt row, and that rows are unmarked
 * when there is no attendance data. The activity part checks titles and switches for a parent and
 * for a teacher, that turning a switch off or rebinding a row writes nothing, and that a refused
 * write rolls the switch back. Both adapters use the graph's database helper, so their writes go
 * to the database that AppTest resets before each test.
 */
package com.mobile.android.kidojo

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.mobile.android.kidojo.adapter.ActivitiesAdapter
import com.mobile.android.kidojo.adapter.StudentListAdapter
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.ActionType.ASSIGNMENT
import com.mobile.android.kidojo.models.ActionType.ATTENDANCE
import com.mobile.android.kidojo.models.ActionType.EVENT
import com.mobile.android.kidojo.models.ActionType.FOOD
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.DayAttendance
import com.mobile.android.kidojo.models.SectionResponse
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.models.StudentResponses
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The rules of the attendance grid and the activity rows, bound as the screens bind them. */
class AdapterRulesTest : AppTest() {

    /**
     * A bare AppCompatActivity, created on first use in each test, hosts the views and serves as
     * their context.
     */
    private val host by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }

    @Test
    fun studentGridColoursByPrecedenceAndKeepsSelection() {
        // checkIn, checkOut, absent per student: absent beats check-out, which beats check-in.
        val flags = listOf("YYY", "YYN", "YNN", "NNN")
        // Ids s0 to s3 line up with the flags by index.
        val students = flags.indices.map { Student("s$it", "p", "Kid$it", "L", "F", "sc", "d", "A", null) }
        // The list is reversed, so the adapter has to match responses to students by id and not by
        // position.
        val section = SectionResponse(flags.mapIndexed { i, f ->
            StudentResponses("s$i", "p", DayAttendance("${f[0]}", "${f[1]}", "", "", "${f[2]}"))
        }.reversed(), "A")
        val adapter = StudentListAdapter(host, students.toMutableList(), section, graph.firebaseDatabaseHelper)
        val grid = GridView(host)
        // A null convertView makes the adapter build a new row for each position.
        val rows = students.indices.map { adapter.getView(it, null, grid) }
        // Traced through the flags: s0 YYY is absent, so red; s1 YYN has checked out, so gray; s2
        // YNN has only checked in, so green; s3 NNN stays transparent.
        assertEquals(listOf(Color.RED, Color.GRAY, Color.GREEN, Color.TRANSPARENT).map { PorterDuffColorFilter(it, PorterDuff.Mode.MULTIPLY) },
            rows.map { it.findViewById<ImageView>(R.id.bubble).colorFilter })

        // Clicks go 2, 0, 1, 1: row 1 is selected and then deselected, which leaves 0 and 2.
        listOf(2, 0, 1, 1).forEach { rows[it].findViewById<View>(R.id.icon_container).performClick() }
        // The selection comes back in position order, not in click order, which was 2 and then 0.
        assertEquals(listOf(0, 2), adapter.getSelectedItems())
        // Row 1's check is hidden again after its second click.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), (0..2).map { rows[it].findViewById<View>(R.id.check).visibility })
        // A row built afresh for position 2 still shows as selected, so the selection lives in the
        // adapter and not in the view.
        val redrawn = adapter.getView(2, null, grid)
        assertTrue(redrawn.isActivated)
        assertEquals(View.VISIBLE, redrawn.findViewById<View>(R.id.check).visibility)
        // After clearing, the count is zero and rows built afterwards are not activated.
        adapter.clearSelections()
        assertEquals(0, adapter.getSelectedItemCount())
        assertFalse(adapter.getView(2, null, grid).isActivated)
        // Before the section's attendance has come, no student has a mark.
        val unmarked = StudentListAdapter(host, students.toMutableList(), null, graph.firebaseDatabaseHelper).getView(0, null, grid)
        // With a null section, the first student's bubble is transparent, the same as for NNN
        // above.
        assertEquals(PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY), unmarked.findViewById<ImageView>(R.id.bubble).colorFilter)
    }

    @Test
    fun activityRowsTitleAndSwitchForParentAndTeacher() {
        // Every activity names Emma and Liam; only the type, text and status differ between items.
        fun act(type: ActionType, text: String = "", status: Boolean = false) =
            Activity("id-$type", mapOf("s1" to "Emma", "s2" to "Liam"), 0, "notes", type, text, "", "", "t1", "", status)
        // In order: FOOD, ASSIGNMENT with text Maths, EVENT already switched on, and ATTENDANCE
        // with text checked in.
        val items = listOf(act(FOOD), act(ASSIGNMENT, "Maths"), act(EVENT, status = true), act(ATTENDANCE, "checked in"))
        val parent = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        // Each call makes a new adapter for the given role, with the name Emma passed to it, and
        // creates and binds one holder per item.
        fun bind(isTeacher: Boolean): Pair<ActivitiesAdapter, List<ActivitiesAdapter.Holder>> {
            val adapter = ActivitiesAdapter(host, host, items, graph.firebaseDatabaseHelper, "Emma", isTeacher, false)
            return adapter to items.indices.map { i ->
                (adapter.onCreateViewHolder(parent, 0) as ActivitiesAdapter.Holder).also { adapter.onBindViewHolder(it, i) }
            }
        }

        val (adapter, rows) = bind(false)
        // As a parent, the food and attendance titles name only Emma; the assignment title uses
        // its text and the event title its type.
        assertEquals(listOf("Emma had food.", "Assignment on Maths", "School added a event.", "Emma checked in"),
            rows.map { it.authorName.text.toString() })
        // Only the assignment and the event get a switch.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE), rows.map { it.switch.visibility })
        // Each switch is labelled by type: Done? for the assignment and Joining? for the event.
        assertEquals(listOf("Done?", "Joining?"), listOf(rows[1].switch.text, rows[2].switch.text).map { it.toString() })
        // Each switch starts from its item's status.
        assertEquals(listOf(false, true), listOf(rows[1].switch.isChecked, rows[2].switch.isChecked))
        // Turning a switch off, and a recycled row taking a checked item, write nothing.
        rows[2].switch.performClick()
        // Holder 1 is rebound to the event item, which is already checked.
        adapter.onBindViewHolder(rows[1], 2)
        // Neither step changed an item's status.
        assertEquals(listOf(false, true), listOf(items[1].status, items[2].status))
        // read returns null for activities, so nothing was stored.
        assertNull(read("activities"))

        val (_, teacherRows) = bind(true)
        // As a teacher, the food and attendance titles list both students.
        assertEquals(listOf("Emma, Liam had food.", "Assignment on Maths", "School added a event.", "Emma, Liam checked in"),
            teacherRows.map { it.authorName.text.toString() })
        // A teacher sees no switches at all.
        assertTrue(teacherRows.all { it.switch.visibility == View.GONE })

        // A refused write turns the switch back off.
        FirebaseDatabase.refuseWrites("activities")
        // These are fresh parent rows, bound after writes to activities started being refused.
        val (_, again) = bind(false)
        // Switching the assignment's Done? on tries to save it.
        again[1].switch.performClick()
        // Flushes the main thread so that the refusal is handled.
        waitFor { true }
        // The switch is off again and the item's status is still false.
        assertEquals(listOf(false, false), listOf(again[1].switch.isChecked, items[1].status))
    }
}
