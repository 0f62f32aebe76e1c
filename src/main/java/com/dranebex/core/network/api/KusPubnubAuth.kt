/*
 * Immutable-ish model holding a time-to-live value and the shared and per-organization keyset
 * tokens.
 */
package com.dranebex.core.network.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusPubnubAuth(
    val ttl: Double,
    var sharedKeyset: KusKeysetToken,
    var orgKeysets: List<KusKeysetToken>,
)
