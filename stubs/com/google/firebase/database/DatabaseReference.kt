// Stand-in for Firebase Realtime Database (not served): a location in the tree, and its writes.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

class DatabaseReference internal constructor(path: List<String>) : Query(path) {

    interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    /** The last part of the path; null at the root. */
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference = DatabaseReference(path + split(pathString))

    /** A new child under a unique, time-ordered key; nothing is written. */
    fun push(): DatabaseReference = DatabaseReference(path + DatabaseStore.pushKey())

    /** Replaces this node with [value] (a POJO, map, list, string, number or boolean; null removes). */
    fun setValue(value: Any?): Task<Void> = DatabaseStore.write(listOf(path to value))

    /** Replaces the node at each key, a path relative to this one such as "/posts/$key", in one write. */
    fun updateChildren(update: Map<String, Any>): Task<Void> =
        DatabaseStore.write(update.map { (key, value) -> path + split(key) to value })

    fun removeValue(listener: CompletionListener) {
        DatabaseStore.write(listOf(path to null))
        // The listener always gets a null error, even when the write above was refused; Firebase
        // reports that failure to it.
        DatabaseStore.post { listener.onComplete(null, this) }
    }

    private fun split(pathString: String) = pathString.split('/').filter { it.isNotEmpty() }
}
