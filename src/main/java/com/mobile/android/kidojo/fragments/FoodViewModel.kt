/*
 * Empty ViewModel type that FoodFragment obtains in onActivityCreated.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class FoodViewModel : ViewModel()
