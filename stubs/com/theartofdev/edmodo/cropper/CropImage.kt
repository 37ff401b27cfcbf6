// Stand-in for the image cropper's CropImage: builds the CropImageActivity intent and reads its result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    internal const val EXTRA_PADDING_RATIO = "paddingRatio"
    internal const val EXTRA_RESULT_URI = "resultUri"
    internal const val EXTRA_ERROR = "error"

    /** The image the crop screen takes, for a run or test. Null asks the system picker (ACTION_GET_CONTENT). */
    var nextPick: Uri? = null

    fun activity() = ActivityBuilder()

    /** Always a result; its uri or error is read according to the result code. */
    fun getActivityResult(data: Intent?) = ActivityResult(
        data?.getParcelableExtra(EXTRA_RESULT_URI),
        data?.getSerializableExtra(EXTRA_ERROR) as Exception?
    )

    class ActivityBuilder internal constructor() {
        private var paddingRatio = 0f

        /** The crop screen draws no guidelines. */
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        /** The share of each side left outside the initial crop window (0 keeps the whole image). */
        fun setInitialCropWindowPaddingRatio(ratio: Float) = apply { paddingRatio = ratio }

        fun getIntent(context: Context): Intent = Intent(context, CropImageActivity::class.java)
            .putExtra(EXTRA_PADDING_RATIO, paddingRatio)

        fun start(activity: Activity) =
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE)

        fun start(context: Context, fragment: Fragment) =
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    /** The cropped image's uri on RESULT_OK, the error on CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE. */
    class ActivityResult internal constructor(
        private val resultUri: Uri?,
        private val resultError: Exception?
    ) {
        /**
         * Both getters throw when the value is absent, whereas the library's getUri and getError
         * return null.
         */
        val uri: Uri
            get() = resultUri ?: throw IllegalStateException("The crop gave no image")
        val error: Exception
            get() = resultError ?: throw IllegalStateException("The crop gave no error")
    }
}
