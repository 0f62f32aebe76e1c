package com.dranebex.core.repository.chat

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.repository.KusTrackingTokenRepository
import java.util.concurrent.ConcurrentHashMap

/** Users (agents and the customer) by id, fetched once and then kept. */
internal class KusUserRepository(
    private val service: KusClientChatApi,
    private val trackingTokenRepository: KusTrackingTokenRepository,
) {
    private val users = ConcurrentHashMap<String, KusUser>()

    suspend fun getUser(userId: String): KusResult<KusUser> =
        users[userId]?.let { KusResult.Success(it) } ?: fetchUser(userId)

    suspend fun fetchUser(userId: String): KusResult<KusUser> = try {
        KusResult.Success(service.getUser(userId).also { users[userId] = it })
    } catch (e: Exception) {
        KusResult.Error(e)
    }

    /** The customer, as far as this device knows them. */
    fun getUserFromPreferences(): KusUser? = trackingTokenRepository.customerId?.let { id ->
        val token = trackingTokenRepository.getToken()
        KusUser(id = id, displayName = token?.email ?: token?.externalId)
    }

    fun clear() = users.clear()
}
