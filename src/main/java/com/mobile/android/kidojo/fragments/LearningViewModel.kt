/*
 * Defines an empty ViewModel that LearningFragment obtains, scoped to that fragment.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class LearningViewModel : ViewModel() {

}
