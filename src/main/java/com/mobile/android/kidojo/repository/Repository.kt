/*
 * Declares one session-reset operation that repositories implement to drop per-user data.
 */
package com.mobile.android.kidojo.repository

interface Repository {
    fun clearSession()
}
