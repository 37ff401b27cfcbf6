/*
 * Hosts the signed-in home screen. A bottom navigation bar swaps FirstFragment and SecondFragment
 * in the R.id.frame container. A navigation drawer launches the profile, settings, posts and
 * kids-profile screens or signs out, and the toolbar's menu icon opens that drawer. The
 * FirebaseUser arrives as the "user" extra written by homeIntent and is stored once in onCreate,
 * then handed to every FirstFragment instance and to the new-post screen. Session data in
 * graph.sessionManager decides which drawer items show and fills the drawer header while the
 * drawer slides.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.MediaStoreSignature
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseUser
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.fragments.FirstFragment
import com.mobile.android.kidojo.fragments.SecondFragment
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.ProfileType
import com.mobile.android.kidojo.util.UtilFunctions

class HomeActivity : BaseActivity() {
    private val TAG = HomeActivity::class.java.simpleName

    /**
     * Set only in onCreate from the launching Intent. The bottom-bar listener and the click
     * handlers read it, so they must not run before that assignment.
     */
    private lateinit var firebaseUser: FirebaseUser

    /**
     * Each selection replaces whatever fragment is in R.id.frame with a new instance. Returning
     * true marks the item as selected, while false for unknown ids leaves the current selection
     * unchanged.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.navigation_connect -> {
                    // Only the connect tab calls show on the action bar; the school branch leaves
                    // its visibility as it is.
                    supportActionBar?.show()
                    Log.d("Home activity", "connect")
                    val fragment = FirstFragment.newInstance(firebaseUser)
                    supportFragmentManager.beginTransaction().replace(R.id.frame, fragment).commit()
                    return true
                }
                R.id.navigation_school -> {
                    Log.d("Home activity", "school")
                    val fragment = SecondFragment.newInstance()
                    supportFragmentManager.beginTransaction().replace(R.id.frame, fragment).commit()
                    return true
                }
                else -> false
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val navigation: BottomNavigationView = findViewById(R.id.navigation)

        navigation.inflateMenu(R.menu.navigation)
        // The default tab is chosen before the listener is attached below, so this selection fires
        // no callback. That is why the first FirstFragment is committed explicitly later in
        // onCreate, after firebaseUser is set.
        navigation.selectedItemId = R.id.navigation_connect

        setSupportActionBar(findViewById(R.id.my_toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // With the home-as-up slot showing a menu icon, a tap on it arrives as
            // android.R.id.home in onOptionsItemSelected, which opens the drawer.
            setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
            setDisplayShowTitleEnabled(false)
        }

        GlideApp.with(this)
            .load(R.drawable.kidojo_logo1)
            .circleCrop()
            .override(90,90)
            .placeholder(R.drawable.ic_account_circle_black_24dp)
            .into(findViewById<ImageView>(R.id.logo))

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        val user = intent.getParcelableExtra<FirebaseUser>("user")

        // The Intent must carry a FirebaseUser under "user", or the !! throws. Every later use of
        // firebaseUser depends on this assignment.
        firebaseUser = user!!

        val fragment = FirstFragment.newInstance(firebaseUser)

        supportFragmentManager.beginTransaction().replace(R.id.frame, fragment).commit()

        findViewById<RelativeLayout>(R.id.newPost).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(newPostIntent(firebaseUser))
            }
        })

        // Profiles of type USER get no kids-profile entry in the drawer. Any other type, or no
        // profile at all, keeps it visible.
        if(ProfileType.USER == graph.sessionManager.userProfile?.profileType) {
            val item = findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.kidsProfile)
            item.isVisible = false
        }
        val navigationView: NavigationView = findViewById(R.id.navigationView)
        // Each navigation entry starts its screen and then closes the drawer, so the drawer is
        // shut on return. The profile entry always opens settings for ProfileType.PARENT, whatever
        // the session's own type.
        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when(item.itemId) {
                    R.id.profile -> {
                        startActivity(settingsIntent(ProfileType.PARENT))
                        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                    }
                    R.id.settings -> {
                        startActivity(appSettingsIntent())
                        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                    }
                    R.id.myPosts -> {
                        startActivity(getMyPostsIntent())
                        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                    }
                    R.id.kidsProfile -> {
                        startActivity(getKidsProfileIntent())
                        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                    }
                    R.id.sign_out -> {
                        // Google sign-out runs first. The Firebase sign-out and local cleanup
                        // happen only after it succeeds, so a failure leaves both sign-ins and the
                        // stored session in place and only shows a Toast.
                        graph.googleSignInClient.signOut().addOnCompleteListener(object : OnCompleteListener<Void> {
                            override fun onComplete(task: Task<Void>) {
                                if (task.isSuccessful) {
                                    graph.firebaseAuth.signOut()
                                    Toast.makeText(this@HomeActivity, "Sign Out Successful.", Toast.LENGTH_SHORT).show()
                                    graph.sessionManager.clearSession()
                                    graph.userProfileLocalRepository.clearSession()
                                    // Both local sessions are cleared before the chooser starts,
                                    // and finish removes this screen so Back does not return to
                                    // it.
                                    startActivity(authenticationChooserIntent())
                                    finish()
                                }
                                else {
                                    Toast.makeText(this@HomeActivity, "Filed to Sign out. Please Try Again.", Toast.LENGTH_SHORT).show()
                                }
                            }

                        })
                    }
                }
                // Returns true for every id, including ids not matched above, so any tapped entry
                // is shown as selected.
                return true
            }
        })

        Log.d(TAG, "photo Url: ${firebaseUser.photoUrl}")

        // Refresh the drawer header with the current profile while the drawer is being opened
        findViewById<DrawerLayout>(R.id.drawer).addDrawerListener(object: DrawerLayout.DrawerListener {
            // Runs on every slide frame, not once per opening, so the header text and image are
            // set again and again while the drawer moves. With no session profile, the header is
            // left as it was.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (graph.sessionManager.profile == null) {
                    return
                }
                findViewById<TextView>(R.id.profileName).text = UtilFunctions.convertToUppercase(graph.sessionManager.userProfile?.firstName)
                findViewById<TextView>(R.id.profileEmail).text = graph.sessionManager.userProfile?.emailAddress

                // The image path is profileImages/ followed by the session profile's id, so each
                // profile has one stored picture.
                val profileImageReference = graph.firebaseDatabaseHelper.storageReference.child("profileImages/${graph.sessionManager.profile?.profileId}")

                // Bound to the application context, so the load is not tied to this activity's
                // lifecycle. The signature puts the profile's createDate into the cache key, so a
                // cached image is reused only while that value stays the same. The !! requires
                // createDate to be non-null here.
                GlideApp.with(applicationContext)
                    .load(profileImageReference)
                    .signature(MediaStoreSignature("", graph.sessionManager.profile?.createDate!!, 0))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .circleCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(findViewById<ImageView>(R.id.img_profile))
            }

            override fun onDrawerOpened(drawerView: View) {
            }

            override fun onDrawerClosed(drawerView: View) {
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })
    }

    /**
     * The home button, shown as the menu icon set in onCreate, opens the drawer from the start
     * edge. All other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.START)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

/**
 * Builds the Intent that HomeActivity.onCreate reads. The extra key must stay "user" to match the
 * lookup there.
 */
fun Context.homeIntent(user: FirebaseUser?): Intent {
    return Intent(this, HomeActivity::class.java).apply {
        putExtra("user", user)
    }
}
