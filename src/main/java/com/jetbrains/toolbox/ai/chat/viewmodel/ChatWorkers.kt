/*
 * Keeps the chat's AI gateway state current by publishing LoadingState values through updateState.
 * The two account workers loop: get a token, build a GrazieClientGateway from it and a URL,
 * publish it as Loaded, then wait about as long as the token stays valid before going round again.
 * Failures publish Unavailable with a message, then either retry after a short delay or end the
 * worker. noOpChatWorker just publishes the state it is given, once.
 */
package com.jetbrains.toolbox.ai.chat.viewmodel

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.grazie.GrazieClientGateway
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.common.LoadingState
import com.jetbrains.toolbox.enterprise.rest.AiServiceV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.getService
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.licensing.filterIsInstance
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.tools.model.licensing.JBALicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.tools.model.licensing.validAt

import fleet.kernel.change

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

private suspend fun updateState(state: LoadingState<AiClientGateway>) {
    // For Loaded, the gateway's profiles are read here, before and outside the change block.
    val visibleState = when (state) {
        LoadingState.Loading -> AIGatewayVisibleState.Loading
        is LoadingState.Unavailable -> AIGatewayVisibleState.Unavailable(state.message)
        is LoadingState.Loaded -> AIGatewayVisibleState.Available(state.result.getProfiles())
    }
    // Both entities are set inside one change, so the internal state and the visible state are
    // updated together.
    change {
        ChatInternalStateEntity.setGatewayState(state)
        ChatTransientStateEntity.setGatewayState(visibleState)
    }
}

suspend fun noOpChatWorker(state: LoadingState<AiClientGateway>) {
    updateState(state)
}

suspend fun jbAccountChatWorker(
    account: JetBrainsAccount,
    auth: AuthManager<JBAIAccount, JBAIToken>,
    licensing: LicenseInfoProvider,
    jbAiProvider: JBAIAccountProvider,
    clock: Clock,
    gatewayUrl: String,
) {
    val aiTokenRetryDelay = 10.toDuration(DurationUnit.SECONDS)
    val aiTokenRefreshDelay = 30.toDuration(DurationUnit.MINUTES)
    val aiSalesCode = ProductIdBySalesCode("AIP")
    // The loop only ends through a return or break on a license or login outcome; otherwise it
    // runs until the coroutine is cancelled.
    while (true) {
        val now = clock.now()
        // Keeps only JBA licenses whose sales code is AIP and picks the best one for the current
        // time; null means there is none.
        val licence = licensing.licenseCollection.value.filterIsInstance<JBALicenseInfo>()
            .filter(salesCode = aiSalesCode.value)
            .best(now)

        // Having no license at all ends the worker through return, and an invalid one ends it
        // through break below, so neither case is retried.
        val aiLicense = licence ?: run {
            updateState(LoadingState.Unavailable("No AIP license"))
            return
        }

        if (!aiLicense.validAt(now)) {
            updateState(LoadingState.Unavailable("AIP license inactive or expired"))
            break
        }

        val accountAi = JBAIAccount(account, aiLicense.licenseId)
        // Tokens are looked up per account and license pair, so a different license needs its own
        // token.
        val accountAiToken = auth[accountAi]
        if (accountAiToken !is LookupResult.Found) {
            val jbaiLoginData = jbAiProvider.login(accountAi)
            if (jbaiLoginData !is LookupResult.Found) {
                updateState(LoadingState.Unavailable("Cannot log in to JetBrains Account"))
                // A failed login is retried every 10 seconds, and Unavailable is published on each
                // failed attempt.
                delay(aiTokenRetryDelay)
                continue
            }

            val grazieGateway = GrazieClientGateway.create(gatewayUrl, jbaiLoginData.value.token)
            updateState(LoadingState.Loaded(grazieGateway))
            // This branch does not delay, so the loop runs again at once and then looks up the
            // token it just stored.
            auth.store(accountAi.id, jbaiLoginData.value)
        } else {
            val grazieGateway = GrazieClientGateway.create(gatewayUrl, accountAiToken.value.accessToken!!)
            updateState(LoadingState.Loaded(grazieGateway))
            // Wait until the token expires, or the default delay if the expiry is unknown or already past
            val delayValue = accountAiToken.value.expiresAt?.minus(WallClockEntity.now()) ?: aiTokenRefreshDelay
            // An expiry 5 minutes ahead waits 5 minutes, while an expiry 2 minutes in the past
            // gives a negative duration and falls back to 30 minutes.
            delay(delayValue.takeIf { it.isPositive() } ?: aiTokenRefreshDelay)
        }
    }
}

suspend fun enterpriseChatWorker(
    account: ToolboxEnterpriseAccount,
    auth: AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>,
    toolsProvider: EnterpriseToolOptionsProvider
) {
    val aieTokenRefreshDelay = 10.toDuration(DurationUnit.MINUTES)
    val aieTokenRetryDelay = 10.toDuration(DurationUnit.SECONDS)
    while (true) {
        val accountAiTokenResult = auth[account]
        // let is inline, so the continue inside it restarts the enclosing while loop.
        val accountAiToken = accountAiTokenResult.let {
            if (it !is LookupResult.Found) {
                updateState(LoadingState.Unavailable("Cannot login to Enterprise Account"))
                delay(aieTokenRetryDelay)
                continue
            }

            it.value
        }

        // A missing service URL ends the worker with break, whereas a missing token is retried
        // after 10 seconds.
        val grazieUrl = toolsProvider.getService<AiServiceV2>()?.url ?: run {
            updateState(LoadingState.Unavailable("No AI service URL found"))
            break
        }

        val grazieGateway = GrazieClientGateway.create(grazieUrl, accountAiToken.accessToken!!)
        updateState(LoadingState.Loaded(grazieGateway))
        // Wait until the token expires, or the default delay if the expiry is unknown or already past
        val delayValue = accountAiToken.expiresAt?.minus(WallClockEntity.now()) ?: aieTokenRefreshDelay
        // An expiry 3 minutes ahead waits 3 minutes, and a missing or past expiry waits 10
        // minutes.
        delay(delayValue.takeIf { it.isPositive() } ?: aieTokenRefreshDelay)
    }
}
