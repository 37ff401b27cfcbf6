/*
 * Empty ViewModel that NotesFragment obtains in onActivityCreated; holds no state.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class NotesViewModel : ViewModel() {
}
