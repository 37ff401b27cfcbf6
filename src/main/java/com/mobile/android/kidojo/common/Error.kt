/*
 * Holds a failure's details; either field is null when it is not given.
 */
package com.mobile.android.kidojo.common

/**
 * A failed call: the HTTP code when the server answered, and the cause with its message.
 */
class Error(code: Int? = null, cause: Throwable? = null) {
    val responseCode: Int? = code
    val throwable: Throwable? = cause
}
