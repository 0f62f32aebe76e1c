/*
 * Hosts the chat and knowledge-base screens and chooses which to show. setupNavigation
 * asynchronously fetches chat availability and settings. initializeChat combines those with intent
 * extras to pick a KusDestination, and openNavigation then shows either a bottom-navigation layout
 * with KB and CHAT tabs or a single NavHostFragment without tabs. A destination listener toggles
 * the bottom bar per screen, and the chat tab's badge follows the unread count. Navigation is
 * rebuilt on a fresh create, on a new intent and on state restore.
 */
package com.dranebex.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusMissingPropertyException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusPreferredView
import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusActivityMainBinding
import com.dranebex.ui.model.KusDestination
import com.dranebex.ui.utils.extensions.setupWithNavController
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.helpers.KusLocalization

import kotlinx.coroutines.launch

/**
 * Entry activity of the Dranebex UI. Picks the start destination from the chat settings
 * and the intent extras.
 */
internal class KusMainActivity : AppCompatActivity() {

    // Final host instance that we keep.
    private lateinit var finalHost: NavHostFragment
    /**
     * Both fields are assigned in onCreate and must not be read before it runs.
     */
    private lateinit var binding: KusActivityMainBinding
    private lateinit var chatProvider: KusChatProvider

    /** Currently active navigation controller. */
    private var currentNavController: LiveData<NavController>? = null

    /**
     * Keeps the bottom bar visible only on the conversation screen and the three knowledge-base
     * screens; every other destination hides it.
     */
    private val navControllerDestListener =
        NavController.OnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.kus_conversation_dest,
                R.id.kus_kb_root_category_dest,
                R.id.kus_kb_sub_category_dest,
                R.id.kus_kb_article_dest -> showBottomNav()
                else -> hideBottomNav()
            }
        }

    private fun initializeChat(chatAvailability: KusChatAvailability?, chatSettings: KusChatSetting?) {
        // A missing availability, disabled chat, or missing settings all lead to the disabled
        // screen.
        if (chatAvailability == null || chatAvailability == KusChatAvailability.KUS_DISABLED || chatSettings == null) {
            openNavigation(KusDestination.DISABLED)
        } else {
            val initIntentExtras = intent.extras
            // An intent widget_type that is absent or equals DEFAULT defers to the settings'
            // widgetType. For example, no extra with settings of KB_ONLY yields "KB_ONLY", while
            // an extra of "CHAT_ONLY" yields "CHAT_ONLY" regardless of the settings.
            val defaultWidget = chatSettings.widgetType.name.takeIf {
                (initIntentExtras?.getString("widget_type")
                    ?: KusPreferredView.DEFAULT.name) == KusPreferredView.DEFAULT.name
            } ?: (initIntentExtras?.getString("widget_type")
                ?: KusPreferredView.DEFAULT.name)
            val openConversationId =
                initIntentExtras?.getString("openConversationWithId")
            val openArticleId =
                initIntentExtras?.getString("openArticleWithId")
            when (defaultWidget) {
                KusPreferredView.CHAT_HISTORY.name ->
                    openNavigation(KusDestination.CHAT, initIntentExtras, true)
                KusPreferredView.KNOWLEDGE_BASE_HOME.name -> {
                    // A conversation id in the intent overrides the knowledge-base home and opens
                    // chat instead.
                    val destination =
                        if (openConversationId.isNullOrBlank()) KusDestination.KB else KusDestination.CHAT
                    openNavigation(destination, initIntentExtras, true)
                }

                KusPreferredView.KB_ONLY.name -> {
                    val destination =
                        if (openConversationId.isNullOrBlank()) {
                            // The order of checks matters: a conversation id wins over an article
                            // id, and with neither present the KB root opens. This view shows no
                            // bottom bar.
                            if (openArticleId.isNullOrBlank()) KusDestination.KB else KusDestination.KB_ARTICLE
                        } else KusDestination.CHAT
                    openNavigation(destination, initIntentExtras, false)
                }

                KusPreferredView.CHAT_ONLY.name ->
                    openNavigation(KusDestination.CHAT, initIntentExtras, false)
            }
        }
    }

    private fun hideBottomNav() {
        binding.kusBottomNavigationView.remove()
    }

    private fun openNavigation(
        destination: KusDestination,
        bundle: Bundle? = null,
        showBottomNav: Boolean = true
    ) {
        try {
            // Only tabbed layouts reach setupBottomNavigationBar, and initializeChat sends only KB
            // or CHAT there. The disabled screen, the error screen, and the layouts without tabs
            // get one host for the destination's own graph.
            if (destination != KusDestination.DISABLED && destination != KusDestination.ERROR && showBottomNav) {
                setupBottomNavigationBar(destination, bundle)
            } else {
                hideBottomNav()
                // The bundle becomes the arguments of the graph's start destination.
                finalHost = NavHostFragment.create(destination.navigationId, bundle)
                // This may run from a coroutine after the activity's state was saved, where a
                // plain commit would throw IllegalStateException.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.nav_host_fragment_container, finalHost)
                    .setPrimaryNavigationFragment(finalHost)
                    .commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            // Any failure is only logged, so the screen keeps whatever it showed before.
            KusLog.kusLogInfo("Exception while navigating to " + destination.name, e)
        }
    }

    private fun setupBottomNavigationBar(destination: KusDestination, bundle: Bundle? = null) {
        // Replaces the container's layout params with match-width, wrap-height coordinator params
        // before the tabs are attached.
        binding.navHostFragmentContainer.layoutParams =
            CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Both tab graphs receive the same bundle, so intent extras reach whichever tab is opened.
        val graphs = mapOf(
            KusDestination.KB.navigationId to bundle,
            KusDestination.CHAT.navigationId to bundle
        )
        // The returned LiveData holds the controller of the selected tab; onSupportNavigateUp
        // reads it.
        currentNavController = binding.kusBottomNavigationView.setupWithNavController(
            graphs,
            supportFragmentManager,
            R.id.nav_host_fragment_container,
            intent
                )
        currentNavController?.observe(this) { navController ->
            navController.removeOnDestinationChangedListener(navControllerDestListener)
            navController.addOnDestinationChangedListener(navControllerDestListener)
        }
        // Selecting the item switches to the requested tab, KB or CHAT.
        binding.kusBottomNavigationView.selectedItemId = destination.bottomViewId
        // The badge sits on the chat tab and is shown whenever the unread count is above zero, for
        // as long as this activity is alive.
        val badge = binding.kusBottomNavigationView.getOrCreateBadge(KusDestination.CHAT.bottomViewId)
        DranebexCore.getInstance().kusChatProvider().observeUnreadCount()
            .observe(this) { unreadCount ->
                badge.isVisible = unreadCount > 0
            }
    }

    private fun setupNavigation() {
        lifecycleScope.launch {
            // A failed availability check becomes null, which initializeChat treats as disabled.
            val chatAvailability = chatProvider.isChatAvailable().getDataOrNull()
            when (val chatSettingsResult = chatProvider.getChatSettings()) {
                is KusResult.Success -> {
                    val chatSettings = chatSettingsResult.data
                    initializeChat(chatAvailability, chatSettings)
                }

                is KusResult.Error -> {
                    val exception = chatSettingsResult.exception
                    // A missing property opens the error screen with the property name under
                    // "MISSING_PROPERTY"; any other error opens the disabled screen. Results other
                    // than Success or Error are ignored.
                    if (exception is KusMissingPropertyException) {
                        val bundle = Bundle().apply {
                            putString(
                                "MISSING_PROPERTY",
                                exception.propertyName
                            )
                        }
                        openNavigation(
                            KusDestination.ERROR,
                            bundle
                        )
                    } else {
                        openNavigation(
                            KusDestination.DISABLED
                        )
                    }
                }

                else -> Unit
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KusLocalization.updateConfig(this)
        binding = KusActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        chatProvider = DranebexCore.getInstance().kusChatProvider()
        // Skipped on recreation because onRestoreInstanceState calls setupNavigation then.
        if (savedInstanceState == null) setupNavigation()
        // A new detector is attached to each new lifecycle, so presence is reported on every start
        // and stop.
        val lifecycleObserver = KusActivityDetector(chatProvider = chatProvider)
        lifecycle.addObserver(lifecycleObserver)
        window.setBackgroundDrawable(null)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Merges the new extras into the stored intent, because initializeChat reads this.intent.
        // Matching keys are overwritten, and keys absent from the new intent keep their earlier
        // values.
        intent?.extras?.let { bundle -> this.intent.putExtras(bundle) }
        setupNavigation()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Rebuilds navigation after restore, since onCreate skipped it when a saved state existed.
        setupNavigation()
    }

    private fun showBottomNav() {
        binding.kusBottomNavigationView.show()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Delegates to the selected tab's controller and returns false while no tabbed layout has
        // been set up.
        return currentNavController?.value?.navigateUp() ?: false
    }
}
