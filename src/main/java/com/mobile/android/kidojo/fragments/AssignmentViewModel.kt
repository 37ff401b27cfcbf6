/*
 * AssignmentViewModel declares no state or methods; AssignmentFragment only obtains an instance of
 * it.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class AssignmentViewModel : ViewModel() {
}
