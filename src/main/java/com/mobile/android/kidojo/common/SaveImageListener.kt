/*
 * Image-save callback: the stored key and URI, or a failure without details.
 */
package com.mobile.android.kidojo.common

interface SaveImageListener {
    fun onImageSaved(imageKey: String, imageUri: String)
    fun onImageSaveFailed()
}
