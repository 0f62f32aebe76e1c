/*
 * Wires the SDK's HTTP client, APIs, PubNub service, repositories, providers and listener into one
 * Parts graph. The graph is cached for a single base URL and application context. Every accessor
 * goes through the synchronized parts(), which returns the cached graph while both still match.
 * Otherwise it stops the old PubNub service and builds a new graph. The Moshi instance lives
 * outside Parts, so it is built once and shared by every graph and by the PubNub parsing helpers.
 */
package com.dranebex.core

import android.content.Context
import com.dranebex.core.listeners.KusListenerManagerImpl
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusListMessageTemplate
import com.dranebex.core.models.chat.KusMLLMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplate
import com.dranebex.core.models.chat.KusMessageTemplateType
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.api.KusPubnubAuth
import com.dranebex.core.network.api.KusPubnubAuthJsonAdapter
import com.dranebex.core.network.api.KusPubnubDranebexApi
import com.dranebex.core.network.interceptors.KusHeadersInterceptor
import com.dranebex.core.network.interceptors.KusTrackingTokenInterceptor
import com.dranebex.core.network.services.KusPubnubListener
import com.dranebex.core.network.services.KusPubnubService
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.repository.chat.KusChatMessageRepositoryImpl
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.core.repository.chat.KusUserRepository
import com.pubnub.api.callbacks.SubscribeCallback
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the SDK core's parts once, after init: JSON, HTTP, the APIs, PubNub, repositories,
 * providers and listeners. They are built again when the chat server's address changes (an init
 * with another organisation or host domain, or in another application).
 */
internal object KusServiceLocator {
    /**
     * KusPubnubAuth gets its own adapter, built on a separate Moshi that only has the reflection
     * factory. Message templates are chosen by their templateType field, whose value must equal an
     * enum constant's name, for example "QUICK_REPLY". The reflection factory is added last so
     * that the adapters registered above take precedence.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(KusPubnubAuth::class.java, KusPubnubAuthJsonAdapter(Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()) as JsonAdapter<KusPubnubAuth>)
        .add(
            PolymorphicJsonAdapterFactory.of(KusMessageTemplate::class.java, "templateType")
                .withSubtype(KusQuickReplyMessageTemplate::class.java, KusMessageTemplateType.QUICK_REPLY.name)
                .withSubtype(KusKbDeflectMessageTemplate::class.java, KusMessageTemplateType.DEFLECTION.name)
                .withSubtype(KusMLLMessageTemplate::class.java, KusMessageTemplateType.MLL.name)
                .withSubtype(KusListMessageTemplate::class.java, KusMessageTemplateType.LIST.name)
        )
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Properties initialise from top to bottom, so the order of declaration is the order of
     * construction; moving a line can reference a part that does not exist yet.
     */
    private class Parts(val context: Context, val baseUrl: String) {
        val trackingTokenRepository = KusTrackingTokenRepository(context, moshi)
        val listenerManager = KusListenerManagerImpl()
        // The user locale is read from the options when the graph is built. A locale changed later
        // only takes effect after a rebuild.
        private val okHttp = OkHttpClient.Builder()
            .addInterceptor(KusHeadersInterceptor(DranebexCore.dranebexOptions?.userLocale))
            .addInterceptor(KusTrackingTokenInterceptor(moshi, baseUrl, trackingTokenRepository))
            .build()
        // The slash is appended because Retrofit rejects a base URL that does not end in '/'.
        private val retrofit = Retrofit.Builder().baseUrl("$baseUrl/").client(okHttp)
            .addConverterFactory(MoshiConverterFactory.create(moshi)).build()
        val chatApi: KusClientChatApi = retrofit.create(KusClientChatApi::class.java)
        // This is lateinit because pubnubService takes a lambda that reads this repository, while
        // the repository itself needs pubnubService. Calling that lambda before the init block
        // below has run throws UninitializedPropertyAccessException.
        lateinit var conversationRepository: KusConversationRepository
        val pubnubService = KusPubnubService(
            context, retrofit.create(KusPubnubDranebexApi::class.java), moshi,
            { trackingTokenRepository.customerId }, { conversationRepository.all },
        )
        // Sits between pubnubService and userRepository so that the repository exists before
        // chatMessageRepository and the later parts receive it.
        init {
            conversationRepository = KusConversationRepository(chatApi) { pubnubService.subscribeConversation(it) }
        }
        val userRepository = KusUserRepository(chatApi, trackingTokenRepository)
        val chatMessageRepository = KusChatMessageRepositoryImpl(moshi, chatApi, pubnubService, conversationRepository, userRepository)
        val pushRegistrationProvider = com.dranebex.core.providers.KusPushRegistrationProvider(context, pubnubService) { conversationRepository.all }
        val chatProvider = KusChatProvider(
            chatApi, pubnubService, chatMessageRepository, conversationRepository, userRepository,
            trackingTokenRepository, pushRegistrationProvider, listenerManager,
        )
        val kbProvider = KusKbProvider(chatApi)
        val pubnubListener = KusPubnubListener(
            chatMessageRepository, conversationRepository, userRepository, trackingTokenRepository,
            pubnubService, listenerManager,
        )
    }

    /**
     * Volatile so the most recently built graph is visible on every thread.
     */
    @Volatile
    private var parts: Parts? = null

    @Synchronized
    private fun parts(context: Context): Parts {
        val baseUrl = DranebexCore.baseUrl()
        // The context is compared by identity against the application context, so calls that come
        // from different activities share one graph.
        parts?.takeIf { it.baseUrl == baseUrl && it.context === context.applicationContext }?.let { return it }
        // Stops the outgoing graph's PubNub service before the new graph replaces it.
        parts?.pubnubService?.stop()
        return Parts(context.applicationContext, baseUrl).also { parts = it }
    }

    /**
     * Lets pubnubService() work without a context from the caller; it uses the one that
     * DranebexCore.instance holds.
     */
    private fun context(): Context = DranebexCore.instance.context

    fun provideTrackingTokenRepository(context: Context): KusTrackingTokenRepository = parts(context).trackingTokenRepository

    fun getKBProvider(context: Context): KusKbProvider = parts(context).kbProvider

    fun getPushRegistrationProvider(context: Context): com.dranebex.core.providers.KusPushRegistrationProvider =
        parts(context).pushRegistrationProvider

    fun getChatProvider(context: Context): KusChatProvider = parts(context).chatProvider

    fun providePubNubListener(context: Context): SubscribeCallback = parts(context).pubnubListener

    fun pubnubService(): KusPubnubService = parts(context()).pubnubService
}
