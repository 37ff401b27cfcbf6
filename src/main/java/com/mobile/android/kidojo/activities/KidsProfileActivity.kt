/*
 * Shows the parent's children as swipeable pages with a tab strip, loading the Student list for
 * the session's parentId when the screen is created. The load result decides the outcome. On
 * Success, a KidsProfileAdapter is built over the list and the tabs are linked to the ViewPager.
 * On Failure, a short Toast is shown. The toolbar's close icon finishes the screen.
 */
package com.mobile.android.kidojo.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.adapter.KidsProfileAdapter
import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.models.Student

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.content.Intent

class KidsProfileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kids_profile)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
            title = "Kids Profile"
            elevation = 0f
        }
        // The fetch runs on the IO dispatcher, and every view or Toast update switches back to
        // Main. A null user profile or parentId throws inside this coroutine. Leaving the screen
        // cancels it.
        scope.launch {
            val result: Result<List<Student>> =
                graph.userProfileUseCase.getStudentsByParentId(graph.sessionManager.userProfile?.parentId!!)
            // A result that is neither Success nor Failure leaves the pager empty and shows
            // nothing.
            if (result is Result.Success) {
                withContext(Dispatchers.Main) {
                    val adapter =
                        KidsProfileAdapter(
                            this@KidsProfileActivity.application,
                            supportFragmentManager,
                            result.data
                        )
                    // setupWithViewPager makes the TabLayout take its tabs from the adapter the
                    // ViewPager holds, one tab per page.
                    findViewById<ViewPager>(R.id.viewPager).adapter = adapter

                    findViewById<TabLayout>(R.id.tab).setupWithViewPager(findViewById(R.id.viewPager))
                }
            } else if(result is Result.Failure) {
                // Toasts must be shown from the main thread
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@KidsProfileActivity, "Unable to get kids details.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * The close icon arrives as android.R.id.home and just finishes this screen, returning to
     * whatever started it.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}

/**
 * Carries no extras, because this screen reads the parent id from the session instead of the
 * Intent.
 */
fun Context.getKidsProfileIntent() = Intent(this, KidsProfileActivity::class.java)
