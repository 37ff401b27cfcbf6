/*
 * Adds a bearer authorization header to each request passing through the OkHttp chain.
 */
package com.mobile.android.kidojo.retrofit

import com.mobile.android.kidojo.session.SessionManager

import okhttp3.Interceptor
import okhttp3.Response

class RequestInterceptor(val sessionManager: SessionManager) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // The token is read on every call, so a token changed in the session applies to the next
        // request.
        val authRequest = request.newBuilder()
                .addHeader("authorization", "bearer ${sessionManager.authToken}")
                .build()

        return chain.proceed(authRequest)
    }
}
