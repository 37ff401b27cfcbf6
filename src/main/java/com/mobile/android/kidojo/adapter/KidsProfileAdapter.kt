/*
 * Backs a ViewPager with one KidsProfileFragment per student, in list order, and titles each page
 * with that student's first name.
 */
package com.mobile.android.kidojo.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.mobile.android.kidojo.fragments.KidsProfileFragment
import com.mobile.android.kidojo.models.Student

class KidsProfileAdapter(
    val context: Context,
    val fm: FragmentManager,
    val students: List<Student>
) :
    FragmentPagerAdapter(fm) {

    /**
     * Called only when the pager has no fragment for this position yet, and FragmentPagerAdapter
     * keeps the fragment it returns.
     */
    override fun getItem(position: Int): Fragment {
        return KidsProfileFragment.newInstance(students[position])
    }

    override fun getCount(): Int {
        return students.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return students[position].firstName
    }
}
