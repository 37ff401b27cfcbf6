/*
 * Declares an empty ViewModel that ActivitiesFragment obtains, scoped to itself.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class ActivitiesViewModel : ViewModel()
