// Stand-in for Firebase Storage (not served): objects kept in memory, keyed by their gs:// location.
package com.google.firebase.storage

import java.util.concurrent.ConcurrentHashMap

class FirebaseStorage private constructor() {

    /** A reference for a "gs://bucket/optional/path" location. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        require(fullUrl.startsWith("gs://") && fullUrl.length > 5) { "Not a gs:// location: $fullUrl" }
        val parts = fullUrl.removePrefix("gs://").split('/').filter { it.isNotEmpty() }
        return StorageReference(parts[0], parts.drop(1))
    }

    companion object {
        private val instance = FirebaseStorage()

        /** The stored bytes by location (StorageReference.toString()). */
        internal val objects = ConcurrentHashMap<String, ByteArray>()

        fun getInstance(): FirebaseStorage = instance

        /** Forgets every stored object (for tests). */
        fun reset() = objects.clear()
    }
}
