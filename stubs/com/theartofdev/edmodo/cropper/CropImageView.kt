// Stand-in for the image cropper's CropImageView: only its Guidelines setting is used here.
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {

    /**
     * Only ON exists here; the library also has OFF and ON_TOUCH.
     */
    enum class Guidelines { ON }
}
