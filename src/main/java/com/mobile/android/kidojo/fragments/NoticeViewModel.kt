/*
 * Empty ViewModel that NoticeFragment obtains; it holds no notice state.
 */
package com.mobile.android.kidojo.fragments

import androidx.lifecycle.ViewModel

class NoticeViewModel : ViewModel() {

}
