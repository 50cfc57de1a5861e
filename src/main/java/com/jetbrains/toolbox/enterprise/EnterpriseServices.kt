package com.jetbrains.toolbox.enterprise

import kotlinx.coroutines.flow.StateFlow

/** Whether the organisation has run out of licences for this user. */
interface EnterpriseLicenseLimitStatusProvider {
    val isLicenseLimitExceeded: StateFlow<Boolean>
}

/** Whether the organisation server lets the program be used without signing in. */
interface EnterpriseBlockingLoginChecker {
    suspend fun isBlockingLoginDisabled(serverUrl: String): Boolean
}

/** Builds the terminator that closes (and restarts) a running tool before its reconfiguration. */
interface EnterpriseToolTerminatorFactory {
    fun createToolTerminator(updates: EnterpriseToolUpdates, targetFrontendProcess: Boolean): EnterpriseToolTerminator
}
