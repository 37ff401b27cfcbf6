// Stand-in for the image cropper's CropImageView: only its Guidelines setting is used here.
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {

    /** Whether the crop screen draws rule-of-thirds lines over the crop window. */
    enum class Guidelines { OFF, ON }
}
