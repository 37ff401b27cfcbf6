/*
 * Empty view model with no state, obtained by NapFragment.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class NapViewModel : ViewModel()
