package com.dranebex.core.repository

import android.content.Context
import com.dranebex.core.models.KusTrackingToken
import com.squareup.moshi.Moshi

/** The customer's tracking token and customer id, kept in SharedPreferences. */
class KusTrackingTokenRepository(context: Context, moshi: Moshi) {
    private val preferences = context.getSharedPreferences("dranebex_tracking_token", Context.MODE_PRIVATE)
    private val adapter = moshi.adapter(KusTrackingToken::class.java)

    fun getToken(): KusTrackingToken? = preferences.getString(TOKEN, null)?.let { adapter.fromJson(it) }

    fun saveTrackingToken(token: KusTrackingToken) {
        preferences.edit().putString(TOKEN, adapter.toJson(token)).apply()
        token.customerId?.let { customerId = it }
    }

    var customerId: String?
        get() = preferences.getString(CUSTOMER_ID, null)
        set(value) {
            preferences.edit().putString(CUSTOMER_ID, value).apply()
        }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val TOKEN = "token"
        const val CUSTOMER_ID = "customerId"
    }
}
