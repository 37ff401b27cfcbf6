// Stand-in for Firebase Realtime Database (not served): a copy of a node's value when read.
package com.google.firebase.database

/**
 * [value] holds plain values: HashMap for a node with children, ArrayList, String, Boolean, Long
 * for whole numbers, Double for the others; null when there is nothing at the location.
 */
class DataSnapshot internal constructor(val key: String?, val value: Any?) {

    /** The value mapped onto [valueType] with Gson; null when there is nothing. */
    fun <T> getValue(valueType: Class<T>): T? = DatabaseStore.toObject(value, valueType)
}
