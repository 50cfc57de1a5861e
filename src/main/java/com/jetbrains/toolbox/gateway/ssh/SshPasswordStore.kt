package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.Keychain
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * SSH passwords the user chose to remember, kept in the system keychain per environment and host. [getState] tells
 * whether an environment has one, so that "Forget password" is offered.
 */
class SshPasswordStore(private val keychain: Keychain) {
    private val remembered = MutableStateFlow<Map<DevEnvironmentId, Set<String>>>(emptyMap())

    private fun key(id: DevEnvironmentId, host: String) = "ssh-password-${id.providerId}-${id.environmentId}-$host"

    fun getState(id: DevEnvironmentId): StateFlow<Boolean> = remembered.mapState { !it[id].isNullOrEmpty() }

    fun getPassword(id: DevEnvironmentId, host: String): String? =
        keychain.fetchFromKeychain(key(id, host))?.takeIf { it.isNotEmpty() }
            ?.also { remembered.update { map -> map + (id to (map[id].orEmpty() + host)) } }

    fun storePassword(id: DevEnvironmentId, host: String, password: String) {
        keychain.writeToKeychain(key(id, host), password)
        remembered.update { it + (id to (it[id].orEmpty() + host)) }
    }

    fun forgetPassword(id: DevEnvironmentId) {
        remembered.value[id].orEmpty().forEach { host -> keychain.writeToKeychain(key(id, host), "") }
        remembered.update { it - id }
    }
}
