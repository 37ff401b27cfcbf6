/*
 * Declares the application's object graph: the shared services, repositories, session and network
 * client that other code looks up through one interface. Builder turns an application context into
 * the concrete GraphImpl.
 */
package com.mobile.android.kidojo

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.mobile.android.kidojo.repository.UserProfileLocalRepository
import com.mobile.android.kidojo.repository.UserProfileRepository
import com.mobile.android.kidojo.session.SessionManager
import com.mobile.android.kidojo.usecases.UserProfileUseCase
import retrofit2.Retrofit

interface Graph {
    val sharedPreferences: SharedPreferences
    val googleSignInClient: GoogleSignInClient
    val firebaseAnalytics: FirebaseAnalytics
    val firebaseAuth: FirebaseAuth
    val firebaseDatabaseHelper: FirebaseDatabaseHelper
    val userProfileLocalRepository: UserProfileLocalRepository
    val sessionManager: SessionManager
    val userProfileUseCase: UserProfileUseCase
    val retrofit: Retrofit
    val userProfileRepository: UserProfileRepository

    /**
     * Each call to build creates a new GraphImpl, and its lazy members are kept per instance, so
     * separate builds give separate sets of objects.
     */
    class Builder(private val appContext :Context) {
        fun build(): Graph {
            return GraphImpl(appContext)
        }
    }
}
