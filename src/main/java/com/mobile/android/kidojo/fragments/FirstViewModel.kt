/*
 * Empty ViewModel that FirstFragment gets; it holds no state.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class FirstViewModel : ViewModel()
