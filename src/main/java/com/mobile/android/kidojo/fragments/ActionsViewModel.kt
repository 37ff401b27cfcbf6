/*
 * Empty ViewModel that holds no state for ActionsFragment.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class ActionsViewModel : ViewModel() {

}
