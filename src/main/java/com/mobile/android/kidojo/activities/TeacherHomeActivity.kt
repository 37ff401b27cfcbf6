/*
 * Runs a teacher's home screen: a toolbar whose home button opens a side drawer, a bottom bar that
 * swaps the "frame" container between the actions and attendance fragments, and drawer items for
 * posts, profile, settings and logout. onCreate reads the "teacherId" and "tab" extras, shows the
 * progress bar and calls getTeachersDetails. When that fetch succeeds, it stores teacherDetails
 * and places the first fragment. The bottom bar's attendance item reads the same field, so it can
 * open attendance only once the fetch has succeeded. The drawer header is refilled from
 * graph.sessionManager on every slide, and logout clears both session stores before returning to
 * the authentication chooser.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bumptech.glide.signature.MediaStoreSignature
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.fragments.ActionsFragment
import com.mobile.android.kidojo.fragments.AttendanceFragment
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.ProfileType
import com.mobile.android.kidojo.models.TeacherDetails
import com.mobile.android.kidojo.util.UtilFunctions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeacherHomeActivity : BaseActivity() {

    /**
     * Stays null until the details fetch succeeds; until then the attendance item is not selected.
     */
    private var teacherDetails: List<TeacherDetails>? = null
    /**
     * Read once from the "tab" extra in onCreate. Only the exact value "actions" makes the first
     * fragment ActionsFragment; any other value, null included, leads to AttendanceFragment.
     */
    private var tab: String? = null

    /**
     * Returning true marks the tapped item as selected, and false leaves the selection unchanged.
     * The actions transaction is added to the back stack under "actionsFragment" and the
     * attendance one is not, so Back after opening actions restores the previous fragment.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.navigation_actions -> {
                    val actionFragment = ActionsFragment.newInstance()
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.frame, actionFragment)
                            .addToBackStack("actionsFragment")
                            .commit()
                    return true
                }
                R.id.navigation_attendance -> {
                    // The elvis operator returns false from the listener while teacherDetails is
                    // still null, so no transaction runs. After a success that returned an empty
                    // list, the field is non-null, and this branch builds the fragment with that
                    // empty list.
                    val attendanceFragment = AttendanceFragment.newInstance(teacherDetails ?: return false, ActionType.ATTENDANCE)
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.frame, attendanceFragment)
                            .commit()
                    return true
                }
                else -> false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_home)
        setSupportActionBar(findViewById(R.id.my_toolbar))

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
            setDisplayShowTitleEnabled(false)
        }

        GlideApp
            .with(this)
            .load(R.drawable.kidojo_logo1)
            .circleCrop()
            .override(90, 90)
            .placeholder(R.drawable.ic_account_circle_black_24dp)
            .into(findViewById<ImageView>(R.id.logo))

        // The non-null assertion means this screen needs the extra. teachersHomeIntent below
        // always puts it, because its teacherId parameter is non-null.
        val teacherId: String = intent.getStringExtra("teacherId")!!
        tab = intent.getStringExtra("tab")
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        // Made visible before the fetch starts. Both the Success and Failure branches set it back
        // to GONE on the main dispatcher.
        progressBar.visibility = View.VISIBLE
        getTeachersDetails(teacherId)

        val navigation: BottomNavigationView = findViewById(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        val navigationView: NavigationView = findViewById(R.id.navigationView)

        // Posts, profile and settings each start their activity and then close the drawer. Logout
        // leaves the drawer open while sign-out runs. The listener returns true for every item,
        // including ids that none of the branches match.
        navigationView.setNavigationItemSelectedListener (object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.getItemId()) {
                    R.id.myPosts -> {
                        startActivity(
                                getMyActivitiesIntent(
                                        true,
                                        true
                                )
                        )
                        val drawerLayout: DrawerLayout = findViewById(R.id.drawerLayout)
                        drawerLayout.closeDrawers()
                    }
                    R.id.profile -> {
                        startActivity(
                                settingsIntent(
                                        ProfileType.TEACHER
                                )
                        )
                        val drawerLayout: DrawerLayout = findViewById(R.id.drawerLayout)
                        drawerLayout.closeDrawers()
                    }
                    R.id.settings -> {
                        startActivity(
                                appSettingsIntent(
                                )
                        )
                        val drawerLayout: DrawerLayout = findViewById(R.id.drawerLayout)
                        drawerLayout.closeDrawers()
                    }
                    // Sign-out is chained: Google sign-in is signed out first, and Firebase auth
                    // is signed out only in that task's success callback. A failure only shows a
                    // toast, so the session stays as it was.
                    R.id.logout ->
                        graph.googleSignInClient.signOut()
                                .addOnCompleteListener(object : OnCompleteListener<Void> {
                                    override fun onComplete(task: Task<Void>) {
                                        if (task.isSuccessful) {
                                            graph.firebaseAuth.signOut()
                                            Toast.makeText(
                                                    this@TeacherHomeActivity,
                                                    "Sign Out Successful.",
                                                    Toast.LENGTH_SHORT
                                            ).show()
                                            // Both the session manager and the local profile
                                            // repository are cleared before the chooser starts.
                                            // finish() then removes this screen so Back cannot
                                            // return to it.
                                            graph.sessionManager.clearSession()
                                            graph.userProfileLocalRepository.clearSession()
                                            startActivity(
                                                    authenticationChooserIntent(
                                                    )
                                            )
                                            finish()
                                        } else {
                                            Toast.makeText(
                                                    this@TeacherHomeActivity,
                                                    "Filed to Sign out. Please Try Again.",
                                                    Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                })
                }
                return true
            }
        })

        val drawerLayout: DrawerLayout = findViewById(R.id.drawerLayout)
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // onDrawerSlide is called each time the slide offset changes, so the name, email
                // and image are reloaded many times during one open gesture. This also picks up
                // profile edits made on another screen.
                val profileName: TextView = findViewById(R.id.profileName)
                profileName.text = UtilFunctions.convertToUppercase(graph.sessionManager.userProfile?.firstName)
                val profileEmail: TextView = findViewById(R.id.profileEmail)
                profileEmail.text = graph.sessionManager.userProfile?.emailAddress

                // The image is requested only when the profile has a creation date. Without one,
                // the ImageView keeps whatever it showed before.
                val storageReference = graph.firebaseDatabaseHelper.storageReference.child("profileImages/${graph.sessionManager.profile?.profileId}")
                val date = graph.sessionManager.profile?.createDate

                if (date != null) {
                    // The profile's creation date keys the cached image
                    GlideApp
                        .with(applicationContext)
                        .load(storageReference)
                        .circleCrop()
                        .signature(MediaStoreSignature("", date, 0))
                        .placeholder(R.drawable.ic_account_circle_black_24dp)
                        .into(findViewById<ImageView>(R.id.img_profile))
                }
            }

            override fun onDrawerOpened(drawerView: View) {
            }

            override fun onDrawerClosed(drawerView: View) {
            }

            override fun onDrawerStateChanged(newState: Int) {
            }

        })
    }

    private fun getTeachersDetails(teacherId: String) {
        // The use case call runs on IO; every view and fragment change is switched to Main. Leaving
        // the screen cancels it, and a result that comes after its state was saved still commits.
        scope.launch {
            val result = graph.userProfileUseCase
                .getTeacherDetails(teacherId)

            // Exactly two outcomes are handled. Each one switches to Dispatchers.Main before
            // touching views or the fragment manager.
            when (result) {
                is Result.Success -> {
                    withContext(Dispatchers.Main) {
                        val progressBar: ProgressBar = findViewById(R.id.progressBar)
                        progressBar.visibility = View.GONE
                        // Assigned before the empty check, so an empty list still makes the field
                        // non-null for the bottom navigation listener.
                        teacherDetails = result.data
                        // An empty list shows the error view and returns without placing a
                        // fragment, so the frame keeps its current content.
                        if (teacherDetails!!.isEmpty()) {
                            val errorMessage: TextView = findViewById(R.id.error)
                            errorMessage.visibility = View.VISIBLE
                            return@withContext
                        }
                        // For example, a "tab" extra of "actions" places ActionsFragment here and
                        // skips attendance. Neither of these commits adds to the back stack.
                        if ("actions" == tab) {
                            val actions = ActionsFragment.newInstance()
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.frame, actions)
                                .commitAllowingStateLoss()
                            return@withContext
                        }

                        // The default first screen uses the fetched list together with
                        // ActionType.ATTENDANCE, the same arguments as the bottom bar's attendance
                        // item.
                        val attendanceFragment = AttendanceFragment.newInstance(teacherDetails!!, ActionType.ATTENDANCE)
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.frame, attendanceFragment)
                            .commitAllowingStateLoss()
                    }
                }

                is Result.Failure -> {
                    withContext(Dispatchers.Main) {
                        val progressBar: ProgressBar = findViewById(R.id.progressBar)
                        progressBar.visibility = View.GONE
                        // When the failure carries no throwable, the message template renders as
                        // the text "null".
                        Log.d("GetProfile 1234", "${result.error.throwable?.message}")
                        Toast.makeText(applicationContext, "Failed to get Teacher Details.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * The home (hamburger) button opens the start drawer instead of navigating up. Every other
     * item, and a null item, goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                val drawerLayout: DrawerLayout = findViewById(R.id.drawerLayout)
                drawerLayout.openDrawer(GravityCompat.START)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}

/**
 * Builds the Intent that this activity expects. A null tab is stored as a null extra and is read
 * back as null in onCreate, which selects the attendance screen.
 */
fun Context.teachersHomeIntent(teacherId: String, tab: String?) =
        Intent(this, TeacherHomeActivity::class.java)
                .putExtra("teacherId", teacherId)
                .putExtra("tab", tab)
