package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

/**
 * Holds no state. DairyFragment obtains it, scoped to itself, in onActivityCreated.
 */
class DairyViewModel : ViewModel() {
}
