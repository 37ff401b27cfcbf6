/*
 * AttendanceViewModel is an empty ViewModel, with no fields or methods declared in it.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class AttendanceViewModel : ViewModel() {
}
