// Stand-in for Firebase Storage (not served): the metadata given with an upload.
package com.google.firebase.storage

class StorageMetadata private constructor() {

    class Builder {
        /** Nothing here reads the cache control. */
        fun setCacheControl(cacheControl: String?): Builder = this

        fun build() = StorageMetadata()
    }
}
