/*
 * An empty ViewModel that PottyFragment obtains but stores nothing in.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class PottyViewModel : ViewModel() {
}
