/*
 * Makes sure each request carries a tracking-token header, and fetches the current token first
 * when the repository holds none or only a blank one. The fetch and the real request both go
 * through proceedDeletingTokenOnError, which clears the stored token on a 401 so the next request
 * fetches again. A fetched token is saved before it is attached. If the fetch fails, the original
 * request is sent without the header.
 */
package com.dranebex.core.network.interceptors

import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class KusTrackingTokenInterceptor(
    private val moshi: Moshi,
    private val baseUrl: String,
    private val trackingTokenRepository: KusTrackingTokenRepository,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val trackingToken = trackingTokenRepository.getToken()
        // isNullOrBlank on the nullable chain covers both a missing token and a blank one.
        val request: Request = if (trackingToken?.token.isNullOrBlank()) {
            // No usable token yet: fetch the current one before sending the request
            KusLog.kusLogDebug("Fetching TT from interceptor")
            // The original request's headers are kept, but the URL and method are replaced. The
            // tracking header here is blank or empty, because no usable token exists.
            val getTokenRequest = chain.request().newBuilder().get()
                .url("$baseUrl/c/v1/tracking/tokens/current")
                .addHeaders(trackingToken?.token ?: "")
                .build()

            val trackingTokenResponse = proceedDeletingTokenOnError(chain, getTokenRequest)
            if (trackingTokenResponse.isSuccessful) {
                val adapter = moshi.adapter(KusTrackingToken::class.java)
                // The response is closed once read, also when its body fails to parse.
                val token = trackingTokenResponse.use { adapter.fromJson(it.body?.source()) }
                KusLog.kusLogDebug("TT Response $token")
                // If the body parses to null, nothing is saved and the header below is set to an
                // empty string.
                token?.let { trackingTokenRepository.saveTrackingToken(it) }
                chain.request().newBuilder()
                    .addHeaders(token?.token ?: "")
                    .build()
            } else {
                // The unread fetch response is closed so its connection is released before the
                // chain proceeds again.
                trackingTokenResponse.close()
                chain.request()
            }
        } else {
            // If tracking token available add it in request_header
            chain.request().newBuilder()
                .addHeaders(trackingToken?.token ?: "")
                .build()
        }

        return proceedDeletingTokenOnError(chain, request)
    }

    private fun proceedDeletingTokenOnError(chain: Interceptor.Chain, request: Request): Response {
        val response = chain.proceed(request)
        // Only 401 clears the token; other error codes leave it stored.
        if (response.code == 401) {
            trackingTokenRepository.clear()
        }
        return response
    }

    private fun Request.Builder.addHeaders(token: String): Request.Builder {
        // header() replaces any existing tracking header, so it appears only once.
        header("x-dranebex-tracking-token", token)
        return this
    }
}
