/*
 * Registers OAuth clients dynamically with authorization servers for every OAuthDynamicClient
 * entity that has neither a registration nor a failure recorded. handleOAuthDynamicClients watches
 * those entities and starts one coroutine per pending entity. Each coroutine fetches the server
 * metadata, checks it for a registration endpoint, and posts client metadata built from the
 * entity's callback URL. It then stores either the registration or a failure reason in a change
 * transaction.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.toolbox.platform.oauth.client.oAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.platform.oauth.client.oAuthRegisterDynamicClient
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthClientMetadata

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

import io.ktor.client.HttpClient
import io.ktor.http.Url

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

internal fun CoroutineScope.handleOAuthDynamicClients(httpClient: HttpClient): Job = launch {
    // Only pending entities match, so an entity already marked registered or failed is not picked
    // up again by this filter.
    each(OAuthDynamicClient).filter {
        it.failure == null && it.registration == null
    }.launchOnEach { dynamicClient ->
        handleOAuthDynamicClient(httpClient, dynamicClient)
    }
}

private suspend fun handleOAuthDynamicClient(httpClient: HttpClient, dynamicClient: OAuthDynamicClient) {
    val authServer = dynamicClient.authServer
    try {
        registerOAuthDynamicClient(httpClient, dynamicClient)
    } catch (t: Throwable) {
        // cancellation is rethrown instead of marking the client as failed
        currentCoroutineContext().ensureActive()
        Logger.warn(t) { "Failed to register dynamic client for $authServer" }
        // Any non-cancellation exception from registration, including one thrown by the
        // registration request, is recorded as the generic ERROR failure.
        change { dynamicClient.markFailed(OAuthDynamicClientFailure.ERROR) }
    }
}

private suspend fun registerOAuthDynamicClient(httpClient: HttpClient, dynamicClient: OAuthDynamicClient) {
    val authServer = dynamicClient.authServer
    val callback = dynamicClient.callback

    // fetch the authorization server metadata
    Logger.info { "DCR in $authServer with callback $callback" }
    // A null result ends the attempt with NO_SERVER_METADATA and no registration request is sent.
    val authServerMetadata = oAuthAuthorizationServerMetadata(httpClient, authServer)
    if (authServerMetadata == null) {
        Logger.debug { "No server metadata for $authServer" }
        change { dynamicClient.markFailed(OAuthDynamicClientFailure.NO_SERVER_METADATA) }
        return
    }

    // check whether the authorization server exposes client registration endpoint
    val registrationEndpoint = authServerMetadata.registrationEndpoint
    if (registrationEndpoint == null) {
        Logger.debug { "No DCR endpoint for $authServer in $authServerMetadata" }
        change { dynamicClient.markFailed(OAuthDynamicClientFailure.NO_REGISTRATION_ENDPOINT_IN_METADATA) }
        return
    }

    // register for dynamic client via DCR
    val body = dynamicClientRequest(callback)
    // Exceptions from this call propagate to handleOAuthDynamicClient, which marks the entity
    // failed with ERROR.
    val clientInformation = oAuthRegisterDynamicClient(httpClient, Url(registrationEndpoint), body)

    // The secret and the registered state are written in one transaction.
    change {
        val secret = OAuthDynamicClientInformationSecret.new(authServer, clientInformation)
        dynamicClient.markRegistered(authServerMetadata, secret)
    }
}

/**
 * The callback URL becomes the only redirect URI in the registration request.
 */
private fun dynamicClientRequest(callback: Url) = OAuthClientMetadata(
    redirectUris = listOf(callback.toString()),
    clientName = "Sample App",
    clientUri = "https://app.example",
    logoUri = "https://resources.example/storage/products/company/brand/logos/Toolbox_icon.png",
    contacts = listOf("https://support.example"),
    softwareId = "Sample App",
    softwareVersion = "3.6.1.85592"
)
