package com.dranebex.ui

import android.content.Context
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.listeners.KusChatListenerImpl
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.repository.KusUiChatMessageRepositoryImpl
import com.dranebex.ui.repository.KusUiConversationRepository
import com.dranebex.ui.repository.KusUiConversationRepositoryImpl
import com.dranebex.ui.repository.KusUiKbRepository
import com.dranebex.ui.repository.KusUiKbRepositoryImpl
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.KusNetworkMonitorImpl

/** The screens' shared parts: one network monitor per application and one set of ui repositories per chat provider. */
internal object KusUiServiceLocator {
    private var networkMonitor: KusNetworkMonitor? = null
    private var provider: KusChatProvider? = null
    private var listener: KusChatListenerImpl? = null
    lateinit var conversationRepository: KusUiConversationRepository
        private set
    lateinit var chatMessageRepository: KusUiChatMessageRepository
        private set
    val kbRepository: KusUiKbRepository by lazy { KusUiKbRepositoryImpl() }

    private var monitoredApp: Context? = null

    /** One monitor per application (it registers a network callback that it never removes). */
    @Synchronized
    fun provideNetworkLiveData(context: Context): KusNetworkMonitor {
        val app = context.applicationContext
        networkMonitor?.takeIf { monitoredApp === app }?.let { return it }
        return KusNetworkMonitorImpl(app).also {
            networkMonitor = it
            monitoredApp = app
        }
    }

    /** Builds the ui repositories for the provider and registers their listener (once per provider). */
    @Synchronized
    fun registerChatListener(context: Context, chatProvider: KusChatProvider) {
        if (provider === chatProvider) return
        listener?.let { provider?.removeChatListener(it) }
        conversationRepository = KusUiConversationRepositoryImpl(chatProvider)
        chatMessageRepository = KusUiChatMessageRepositoryImpl(chatProvider, conversationRepository)
        listener = KusChatListenerImpl(conversationRepository, chatMessageRepository, chatProvider, context.applicationContext)
            .also { chatProvider.addChatListener(it) }
        provider = chatProvider
    }
}
