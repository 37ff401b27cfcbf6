/*
 * Creates each dependency of Graph on first access and keeps it for later reads; sharedPreferences
 * is the exception and is looked up again on every read. The members depend on each other:
 * userProfileUseCase needs userProfileRepository, which creates its service from retrofit.
 * Retrofit and firebaseDatabaseHelper both take the same sessionManager, so they share one
 * session. No call order is needed, because the first read of any member runs the chain of lazy
 * initializers it depends on.
 */
package com.mobile.android.kidojo

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.mobile.android.kidojo.repository.UserProfileLocalRepository
import com.mobile.android.kidojo.repository.UserProfileRepository
import com.mobile.android.kidojo.retrofit.RequestInterceptor
import com.mobile.android.kidojo.retrofit.UserProfileService
import com.mobile.android.kidojo.session.SessionManager
import com.mobile.android.kidojo.usecases.UserProfileUseCase
import java.lang.reflect.Type
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GraphImpl(val context: Context) : Graph {

    val PREF_KIDOJO = "pref_kidojo"

    /**
     * Re-fetched from the context on each read rather than cached. The name in PREF_KIDOJO selects
     * the preferences file, and MODE_PRIVATE limits it to this app.
     */
    override val sharedPreferences: SharedPreferences
        get() = context.getSharedPreferences(PREF_KIDOJO, Context.MODE_PRIVATE)

    override val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(context)
    }

    override val firebaseDatabaseHelper by lazy { FirebaseDatabaseHelper(sessionManager) }

    /**
     * On top of the default sign-in options, these ask for an ID token for the given web client ID
     * and for the user's email.
     */
    override val googleSignInClient by lazy {
        val googleSignInOptions = GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_SIGN_IN
        )
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail().build()
        GoogleSignIn.getClient(context, googleSignInOptions)
    }

    override val firebaseAuth by lazy { FirebaseAuth.getInstance() }

    override val userProfileLocalRepository by lazy { UserProfileLocalRepository() }

    /**
     * Reading this first initializes retrofit if needed, then creates the UserProfileService
     * implementation from it.
     */
    override val userProfileRepository by lazy {
        val service = retrofit.create(UserProfileService::class.java)
        UserProfileRepository(service)
    }

    /**
     * One SessionManager per graph, handed to both RequestInterceptor and FirebaseDatabaseHelper.
     */
    override val sessionManager by lazy { SessionManager() }

    override val userProfileUseCase by lazy { UserProfileUseCase(userProfileRepository, userProfileLocalRepository) }


    override val retrofit by lazy {
        val interceptor = HttpLoggingInterceptor()
        // Headers and bodies (the auth token among them) are logged in debuggable builds only.
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        interceptor.setLevel(if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)

        // Application interceptors run in the order they are added. RequestInterceptor therefore
        // runs first, and the logging interceptor shows requests with its changes already applied.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(RequestInterceptor(sessionManager))
            .addInterceptor(interceptor)
            .build()

        // The base URL comes from the kidojo.api.url system property and falls back to the
        // built-in default when it is unset.
        Retrofit.Builder()
            .baseUrl(System.getProperty("kidojo.api.url", "https://mobile-api.example"))
            .client(okHttpClient)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            // Empty response bodies are returned as null instead of being passed to the next converter
            .addConverterFactory(object : Converter.Factory() {
                // This factory is registered before the Gson factory, so it is asked first for
                // every response type. Non-empty bodies are passed on to the next converter.
                override fun responseBodyConverter(
                    type: Type,
                    annotations: Array<out Annotation>,
                    retrofit: Retrofit
                ): Converter<ResponseBody, *> {
                    // This looks up the next converter able to handle the type, skipping this
                    // factory itself; here that is the Gson converter.
                    val nextResponseBodyConverter = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
                    return object : Converter<ResponseBody, Any?> {
                        override fun convert(body: ResponseBody): Any? {
                            // Only a known length of zero gives null. A body of unknown length
                            // (contentLength -1) is still passed to the next converter.
                            return if (body.contentLength() == 0L) {
                                null
                            } else nextResponseBodyConverter.convert(body)
                        }
                    }
                }
            })
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
