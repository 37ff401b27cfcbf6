/*
 * Declares no state or logic; SecondFragment obtains it through ViewModelProviders.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class SecondViewModel : ViewModel() {

}
