/*
 * Callbacks for a row tap and an icon tap in StudentListAdapter.
 */
package com.mobile.android.kidojo.adapter

interface ItemClickListener {
    fun onRowClicked(holder: StudentListAdapter.Holder, position: Int)
    fun onIconClicked(holder: StudentListAdapter.Holder, position: Int)
}
