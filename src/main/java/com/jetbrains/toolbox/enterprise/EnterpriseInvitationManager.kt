package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler

/** Joining an organisation through a jetbrains://toolbox/enterprise/config?url=… link. */
interface EnterpriseInvitationManager : ProtocolHandler {
    /** Shows the offered configuration for the user to accept or reject. */
    suspend fun handleMachineConfigUrl(machineConfigUrl: String)

    /** Downloads the offered configuration and checks it against the configuration its own server serves. */
    suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion?

    /** Closes the offer. */
    fun done()
}
