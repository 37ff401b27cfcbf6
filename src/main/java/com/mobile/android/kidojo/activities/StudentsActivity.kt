/*
 * Shows one data-entry screen chosen by an action type carried in the launching intent, putting
 * that action's fragment into the container and handing it the chosen students.
 * studentsActivityIntent stores the action type's enum name as a string and the students as a
 * parcelable list, and onCreate reads both back under the same keys, so the keys and the
 * name-to-enum step must stay in step. The up button ends this screen and opens the teacher home
 * screen.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.fragments.AssignmentFragment
import com.mobile.android.kidojo.fragments.EventFragment
import com.mobile.android.kidojo.fragments.FoodFragment
import com.mobile.android.kidojo.fragments.LearningFragment
import com.mobile.android.kidojo.fragments.NapFragment
import com.mobile.android.kidojo.fragments.NotesFragment
import com.mobile.android.kidojo.fragments.NoticeFragment
import com.mobile.android.kidojo.fragments.PottyFragment
import com.mobile.android.kidojo.fragments.photos.PhotosFragment
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Student

class StudentsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.students_activity)

        // set up action bar
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
        }

        val actionTypeStr = intent.getStringExtra("actionType")
        // The extra must hold the exact name of an ActionType constant, such as "FOOD" written by
        // studentsActivityIntent; any other string makes valueOf throw before a fragment is added.
        val actionType = ActionType.valueOf(actionTypeStr)

        // Fragments are added only on first creation; after a recreation such as rotation the
        // fragment manager restores the existing one, and adding it again would stack a duplicate.
        if (null == savedInstanceState) {
            // Every branch follows the same pattern: it replaces the container's contents with a
            // fragment built from the "students" list. An action type with no branch here leaves
            // the container empty.
            when (actionType) {
                ActionType.PHOTO -> {
                    // commitNow runs the transaction synchronously, so the fragment is attached
                    // before onCreate returns.
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    PhotosFragment.newInstance(intent.getParcelableArrayListExtra<Student>("students")))
                            .commitNow()
                }
                ActionType.FOOD -> {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    FoodFragment.newInstance(intent.getParcelableArrayListExtra<Student>("students")))
                            .commitNow()
                }
                ActionType.LEARNING->{
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    LearningFragment.newInstance(intent.getParcelableArrayListExtra<Student>("students")))
                            .commitNow()
                }
                ActionType.NOTES->{
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    NotesFragment.newInstance(intent.getParcelableArrayListExtra<Student>("students")))
                            .commitNow()
                }
                ActionType.NAP->{
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    NapFragment.newInstance(intent.getParcelableArrayListExtra<Student>("students")))
                            .commitNow()
                }
                ActionType.POTTY->{
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container,
                                PottyFragment.newInstance(intent.getParcelableArrayListExtra<Student>("students")))
                            .commitNow()
                }
                ActionType.ASSIGNMENT->{
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    AssignmentFragment.newInstance(intent.getParcelableArrayListExtra<Student>("students")))
                            .commitNow()
                }
                ActionType.NOTICE->{
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    NoticeFragment.newInstance(intent.getParcelableArrayListExtra<Student>("students")))
                            .commitNow()
                }
                ActionType.EVENT->{
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    EventFragment.newInstance(intent.getParcelableArrayListExtra<Student>("students")))
                            .commitNow()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Only the up button is handled here; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item?.itemId) {
            android.R.id.home -> {
                // The screen is finished and the teacher home screen is started with the "actions"
                // argument, instead of simply going back. This needs a stored profile with a
                // teacher id, because the !! throws when either is null.
                finish()
                startActivity(
                        teachersHomeIntent(graph
                                .sessionManager.userProfile?.teacherId!!, "actions"))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

fun Context.studentsActivityIntent(actionType: ActionType, studentsList: List<Student>) =
        Intent(this, StudentsActivity::class.java).apply {
            // The enum's name is stored here and turned back into the enum by valueOf in onCreate.
            putExtra("actionType", actionType.name)
            // The cast only succeeds when the caller's list really is a java.util.ArrayList. A
            // list from mutableListOf passes, but a list from listOf(a) throws ClassCastException.
            putParcelableArrayListExtra("students", studentsList as java.util.ArrayList<Student>)
        }
