/*
 * Stand-in for the phone's app-link verification service (domain_verification), which Robolectric
 * does not publish: it answers this app's per-host link states as the phone's settings would.
 */
package com.example.flutterapp.console

import android.content.pm.verify.domain.DomainVerificationUserState
import android.content.pm.verify.domain.IDomainVerificationManager
import android.os.Binder
import android.os.Process
import java.lang.reflect.Proxy
import java.util.UUID
import org.robolectric.shadows.ShadowServiceManager

object DomainVerificationStandIn {
    @Volatile
    private var hostStates: Map<String, Int> = emptyMap()

    /** Publishes the service with the given state per host (DomainVerificationUserState.DOMAIN_STATE_*). */
    fun install(hostStates: Map<String, Int>) {
        this.hostStates = hostStates
        val service = Proxy.newProxyInstance(
            IDomainVerificationManager::class.java.classLoader, arrayOf(IDomainVerificationManager::class.java)
        ) { _, method, args ->
            when (method.name) {
                "getDomainVerificationUserState" ->
                    DomainVerificationUserState(UUID.randomUUID(), args[0] as String, Process.myUserHandle(), true, this.hostStates)
                "asBinder" -> Binder()
                else -> null
            }
        } as IDomainVerificationManager
        ShadowServiceManager.addBinderService("domain_verification", IDomainVerificationManager::class.java, service)
    }
}
