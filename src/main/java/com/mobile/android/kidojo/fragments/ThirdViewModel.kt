/*
 * Declares no fields or methods, so it adds nothing beyond ViewModel.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class ThirdViewModel : ViewModel() {

}
