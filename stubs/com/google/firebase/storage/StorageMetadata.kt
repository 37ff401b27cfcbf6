// Stand-in for Firebase Storage (not served): the metadata given with an upload.
package com.google.firebase.storage

class StorageMetadata private constructor(val cacheControl: String?) {

    class Builder {
        private var cacheControl: String? = null

        fun setCacheControl(cacheControl: String?): Builder = apply { this.cacheControl = cacheControl }

        fun build() = StorageMetadata(cacheControl)
    }
}
