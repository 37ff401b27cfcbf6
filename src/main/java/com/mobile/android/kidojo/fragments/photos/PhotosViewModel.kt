/*
 * Holds no state or logic; PhotosFragment obtains it in onActivityCreated.
 */
package com.mobile.android.kidojo.fragments.photos

import androidx.lifecycle.ViewModel

class PhotosViewModel : ViewModel() {

}
