/*
 * OkHttp interceptor that copies each outgoing request and adds fixed client-identification
 * headers, a language header and a user agent built from the device model and OS release, then
 * forwards it. header() replaces any existing value of the same name instead of adding a second
 * one.
 */
package com.dranebex.core.network.interceptors

import android.os.Build
import com.dranebex.core.utils.extensions.formattedLanguage
import com.dranebex.core.utils.log.KusLog
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.Locale

class KusHeadersInterceptor(val locale: Locale?) : Interceptor {
    /**
     * OkHttp rejects header values with invalid characters. If that happens, the failure is logged
     * and the request is sent without a user agent rather than failing.
     */
    private fun addUserAgentHeader(requestBuilder: Request.Builder): Request.Builder {
        return try {
            requestBuilder.header("User-Agent", userAgentHeaderValue)
        } catch (exception: Exception) {
            KusLog.kusLogInfo("Error while adding UserAgentHeader", exception)
            requestBuilder
        }
    }

    /**
     * The value is rebuilt on every access and is not cached.
     */
    val userAgentHeaderValue: String
        get() = "com.dranebex.core/2.10.2 (" + Build.MODEL + "; android " + Build.VERSION.RELEASE + ";)"

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder: Request.Builder = chain.request().newBuilder()
        requestBuilder.header("X-Dranebex", "dranebex")
        // With a null locale and a default locale of French, the header is "fr".
        requestBuilder.header("Accept-Language", locale?.formattedLanguage() ?: Locale.getDefault().language)
        requestBuilder.header("x-dranebex-client", "customer-android")
        requestBuilder.header("x-dranebex-version", "release-v2.10.2")
        requestBuilder.header("Content-Type", "application/json")
        addUserAgentHeader(requestBuilder)
        return chain.proceed(requestBuilder.build())
    }
}
