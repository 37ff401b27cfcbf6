// Stand-in for Firebase Realtime Database (not served): one in-memory tree per process.
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    /** The root of the tree. */
    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    /** Everything is kept in memory, so there is nothing to persist. */
    fun setPersistenceEnabled(enabled: Boolean) {}

    companion object {
        private val instance = FirebaseDatabase()

        fun getInstance(): FirebaseDatabase = instance

        /** Puts the tree back to its seed and drops every live listener and refusal (for tests). */
        fun reset() = DatabaseStore.reset()

        /** Refuses every later write under /[node], as security rules that deny it do (for tests). */
        fun refuseWrites(node: String) = DatabaseStore.refused.add(node)
    }
}
