/*
 * An empty ViewModel that EventFragment obtains but never reads.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class EventViewModel : ViewModel() {
}
