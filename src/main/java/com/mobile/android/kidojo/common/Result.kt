/*
 * Callers branch on Success or Failure in a when; being sealed, Result has no other outcome.
 */
package com.mobile.android.kidojo.common

/**
 * Outcome of a backend call: the data, or the error that stopped it.
 */
sealed class Result<T> {
    data class Success<T>(val data: T) : Result<T>()
    data class Failure<T>(val error: Error) : Result<T>()
}
