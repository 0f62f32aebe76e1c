/*
 * Holds one process-wide SDK entry point. init verifies the API key through DranebexCoreManager,
 * records the organisation id and name, stores the single instance and starts the manager's setup
 * on a background coroutine. Companion state (options, org info and instance) is shared by every
 * caller and is read to build service URLs and the log level. Instance methods fetch providers
 * from KusServiceLocator using the application context. Each assistant, brand or schedule override
 * first records the choice in the shared options under a lock, then forwards it to the chat
 * provider. Callback variants run the suspend form on the Default scope and return the result on
 * the main dispatcher, and init must run before instance or getInstance, which otherwise throw.
 */
package com.dranebex.core

import android.app.Application
import android.content.Context
import android.util.Log
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.exception.KusNotInitializedException
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusActiveAssistant
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.core.providers.KusPushRegistrationProvider
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only init creates this class, because the constructor is private; callers reach it through
 * instance.
 */
class DranebexCore private constructor(
    private val application: Application,
    private val apiKey: String
) {
    /**
     * Records the active assistant in the shared options only, without calling the chat provider,
     * unlike changeActiveAssistant.
     */
    internal fun updateCoreOptions(chatActiveAssistant: KusActiveAssistant) {
        updateOptions { it.copyWith(activeAssistant = chatActiveAssistant) }
    }

    companion object {
        /**
         * A SupervisorJob keeps one failed launch from cancelling the scope's other coroutines.
         */
        private val job = SupervisorJob()
        private val scope = CoroutineScope(Dispatchers.Default + job)
        /**
         * Every callback-style method switches to this dispatcher before invoking onResponse.
         */
        private var mainDispatcher: CoroutineDispatcher = Dispatchers.Main

        /**
         * Volatile, so a write by init on one thread is seen by readers on other threads.
         */
        @Volatile
        private var INSTANCE: DranebexCore? = null

        @Volatile
        internal var orgId: String? = null

        @Volatile
        internal var orgName: String? = null
            /**
             * Only code in this companion can assign it, and init is the only place that does.
             */
            private set

        @Volatile
        internal var dranebexOptions: DranebexCoreOptions? = null

        /**
         * Calling init again replaces the options, org info and instance.
         */
        fun init(
            application: Application,
            apiKey: String,
            dranebexCoreOptions: DranebexCoreOptions? = null
        ): KusResult<Boolean> {
            dranebexOptions = dranebexCoreOptions
            KusLog.kusLogInfo("Initialising Dranebex SDK")

            // orgName from this result later becomes the first host label in both baseUrl and
            // kbBaseUrl.
            val verifyResult = DranebexCoreManager.verifyApiKeyAndGetOrgInfo(apiKey)
            orgId = verifyResult.orgId
            orgName = verifyResult.orgName

            INSTANCE = DranebexCore(application, apiKey)

            // setup runs on the Default scope and is not awaited, so it may still be running when
            // init returns.
            scope.launch {
                DranebexCoreManager.setup()
            }

            return KusResult.Success(true)
        }

        /**
         * The JvmName gives the property getter a Java name distinct from getInstance(), which
         * would otherwise clash with it.
         */
        @get:JvmName("instanceOrThrow")
        val instance: DranebexCore
            get() {
                return INSTANCE ?: throw KusNotInitializedException("Dranebex is not initialized")
            }

        fun getInstance(): DranebexCore = instance

        internal fun baseUrl(): String {
            // Joins the scheme, orgName, ".api." and hostDomain(); orgName must have been set by
            // init first.
            return "https://" + orgName + ".api." + hostDomain()
        }

        internal fun hostDomain(): String {
            // A host domain set in the options wins; otherwise the built-in default is used.
            return dranebexOptions?.hostDomain ?: "kustomerapp.com"
        }

        fun kbBaseUrl(): String {
            // Unlike baseUrl, this host comes from DranebexCoreManager rather than from the
            // options, and it ends in ".help".
            return "https://" + orgName + "." + DranebexCoreManager.kbHostDomain() + ".help"
        }

        /**
         * Changes the options under one lock. When no options exist yet, they are built from the
         * current host domain and log level so that the change always has a base to copy.
         */
        private fun updateOptions(change: (DranebexCoreOptions) -> DranebexCoreOptions) = synchronized(Companion) {
            dranebexOptions = change(dranebexOptions ?: DranebexCoreOptions.Builder(hostDomain = hostDomain(), logLevel = logLevel()).build())
        }

        fun logLevel(): Int {
            // Without options, logging defaults to Log.VERBOSE, the most detailed Android level.
            return dranebexOptions?.logLevel ?: Log.VERBOSE
        }
    }

    /**
     * Each provider is fetched from KusServiceLocator on every call, using the application
     * context.
     */
    internal fun kusTrackingTokenRepository(): KusTrackingTokenRepository =
        KusServiceLocator.provideTrackingTokenRepository(context)

    fun kusKbProvider(): KusKbProvider = KusServiceLocator.getKBProvider(context)
    fun kusPushRegistrationProvider(): KusPushRegistrationProvider = KusServiceLocator.getPushRegistrationProvider(context)
    fun kusChatProvider(): KusChatProvider = KusServiceLocator.getChatProvider(context)

    fun logOut() = kusChatProvider().logOut()

    fun isLoggedIn(
        userEmail: String? = null,
        userId: String? = null
    ): KusResult<Boolean> {
        // At least one identifier is required; without one the result is an Error rather than
        // false.
        if (userEmail == null && userId == null) {
            return KusResult.Error(KusApplicationException("Provide at least one of email or externalId"))
        }
        // Logged in means a stored token exists, is verified, and either its externalId matches
        // userId or its email matches userEmail, ignoring case. For example, token externalId ABC
        // with userId abc gives Success(true), while a missing or unverified token gives
        // Success(false).
        return when(val trackingToken = kusTrackingTokenRepository().getToken()){
            null -> KusResult.Success(false)
            else -> when {
                !trackingToken.verified -> KusResult.Success(false)
                trackingToken.verified -> KusResult.Success(
                    (userId
                        ?.let { trackingToken.externalId.equals(other = it, ignoreCase = true) } ?: false)
                            || (userEmail
                        ?.let { trackingToken.email.equals(other = it, ignoreCase = true) } ?: false)
                )

                else -> KusResult.Success(false)
            }
        }
    }

    internal fun moshi(): Moshi = KusServiceLocator.moshi

    /**
     * Always the application context, never an Activity context.
     */
    val context: Context get() = application.applicationContext

    suspend fun changeActiveAssistant(
        activeAssistant: KusActiveAssistant,
    ): KusResult<KusAssistant> {
        // The options are updated before the provider call, so they keep the new assistant even if
        // that call returns an error.
        updateOptions { it.copyWith(activeAssistant = activeAssistant) }
        return kusChatProvider().changeActiveAssistant(activeAssistant)
    }

    fun changeActiveAssistant(
        activeAssistant: KusActiveAssistant,
        onResponse: (KusResult<KusAssistant>) -> Unit
    ) {
        // Runs on the companion's Default scope; the result is handed to onResponse on the main
        // dispatcher.
        scope.launch {
            val result = changeActiveAssistant(activeAssistant)
            withContext(mainDispatcher) {
                onResponse(result)
            }
        }
    }

    suspend fun overrideAssistant(
        assistantId: String,
    ): KusResult<KusAssistant> {
        // The override is stored as a WithId active assistant, the same field
        // changeActiveAssistant sets, so whichever call runs last is the one the options keep.
        updateOptions { it.copyWith(activeAssistant = KusActiveAssistant.WithId(assistantId)) }
        return kusChatProvider().overrideAssistant(assistantId)
    }

    fun overrideAssistant(
        assistantId: String,
        onResponse: (KusResult<KusAssistant>) -> Unit
    ) {
        scope.launch {
            val result = overrideAssistant(assistantId)
            withContext(mainDispatcher) {
                onResponse(result)
            }
        }
    }

    suspend fun overrideBrand(
        brandId: String,
    ): KusResult<KusChatSetting> {
        // The brand id is saved in the options before the provider applies it.
        updateOptions { it.copyWith(brandId = brandId) }
        return kusChatProvider().overrideBrand(brandId)
    }

    fun overrideBrand(
        brandId: String,
        onResponse: (KusResult<KusChatSetting>) -> Unit
    ) {
        scope.launch {
            val result = overrideBrand(brandId)
            withContext(mainDispatcher) {
                onResponse(result)
            }
        }
    }

    suspend fun overrideBusinessSchedule(
        scheduleId: String,
    ): KusResult<KusSchedule> {
        // The schedule id is saved in the options before the provider call, as with the brand.
        updateOptions { it.copyWith(scheduleId = scheduleId) }
        return kusChatProvider().overrideBusinessSchedule(scheduleId)
    }

    fun overrideBusinessSchedule(
        scheduleId: String,
        onResponse: (KusResult<KusSchedule>) -> Unit
    ) {
        // Follows the same callback pattern as the other overrides.
        scope.launch {
            val result = overrideBusinessSchedule(scheduleId)
            withContext(mainDispatcher) {
                onResponse(result)
            }
        }
    }
}
