package com.jetbrains.toolbox.ui.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfig

import org.jetbrains.annotations.VisibleForTesting

/**
 * Account state collected for [accountFrom].
 */
@VisibleForTesting
internal data class AccountInputs(
    val enterpriseAccount: ToolboxEnterpriseAccount?,
    val enterpriseConfig: EnterpriseConfig?,
    val machineConfig: TbeMachineConfig?,
    val jba: JbaSnapshot?,
    val isJbaAuthenticating: Boolean,
)
