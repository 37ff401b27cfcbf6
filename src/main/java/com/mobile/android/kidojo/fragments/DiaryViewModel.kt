package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

/**
 * Holds no state. DiaryFragment obtains it, scoped to itself, in onActivityCreated.
 */
class DiaryViewModel : ViewModel() {
}
