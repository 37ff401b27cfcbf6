// Stand-in for the image cropper's crop screen: crops the picked image by the padding ratio and saves it as a JPEG.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File

/**
 * Takes CropImage.nextPick or, when none is set, asks the system picker. The cropped image shows
 * with "Crop" (android.R.id.button1, returns RESULT_OK with the new file's uri) and "Cancel"
 * (android.R.id.button2, RESULT_CANCELED). A failure returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
 * with the exception.
 */
class CropImageActivity : Activity() {

    private var cropped: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pick = CropImage.nextPick
        if (pick != null) {
            show(pick)
        } else {
            // Offers only a content picker; the library's chooser also lists camera apps.
            val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(chooser, PICK_IMAGE_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return
        val uri = data?.data
        if (resultCode == RESULT_OK && uri != null) {
            show(uri)
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /** Decodes the image, cuts the padding ratio off each side and shows the crop window. */
    private fun show(source: Uri) {
        try {
            val bitmap = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IllegalArgumentException("Cannot read an image from $source")
            val ratio = intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f)
            // The crop is fixed by the ratio, whereas the library lets the user drag the window: a
            // 1000×800 image at 0.1 loses 100 and 80 pixels per side, leaving 800×640; a ratio of
            // 0.5 or more leaves no width, so createBitmap throws and the catch sends it to fail.
            val left = (bitmap.width * ratio).toInt()
            val top = (bitmap.height * ratio).toInt()
            cropped = Bitmap.createBitmap(
                bitmap, left, top, bitmap.width - 2 * left, bitmap.height - 2 * top
            )
        } catch (e: Exception) {
            fail(e)
            return
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(ImageView(this).apply {
            setImageBitmap(cropped)
            adjustViewBounds = true
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(Button(this).apply {
            id = android.R.id.button1
            text = "Crop"
            setOnClickListener { save() }
        })
        layout.addView(Button(this).apply {
            id = android.R.id.button2
            text = "Cancel"
            setOnClickListener { finish() }
        })
        setContentView(layout)
    }

    /** Writes the crop to the cache folder and returns its file uri. */
    private fun save() {
        try {
            val dir = File(cacheDir, "cropped").apply { mkdirs() }
            val file = File(dir, "crop_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { cropped!!.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)))
            finish()
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun fail(e: Exception) {
        setResult(
            CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
            Intent().putExtra(CropImage.EXTRA_ERROR, e)
        )
        finish()
    }

    companion object {
        private const val PICK_IMAGE_REQUEST_CODE = 1
    }
}
