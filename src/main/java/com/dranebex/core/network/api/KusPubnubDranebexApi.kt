/*
 * Retrofit endpoint that posts an auth body and decodes the auth response.
 */
package com.dranebex.core.network.api

import retrofit2.http.Body
import retrofit2.http.POST

internal interface KusPubnubDranebexApi {
    @POST("/c/v2/pubnub/auth")
    suspend fun postPubnubAuth(@Body body: KusPubNubAuthBody): KusPubnubAuth
}
