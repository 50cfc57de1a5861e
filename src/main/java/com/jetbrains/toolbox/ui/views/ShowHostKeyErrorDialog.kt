/*
 * Opens the gateway error dialog for an SSH host-key verification failure on a sample host, with
 * no dev environment attached.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DialogManager

suspend fun showHostKeyErrorDialog(dialogManager: DialogManager) =
    dialogManager.showGatewayErrorDialog(
        providerName = "SSH",
        devEnvironmentId = null,
        okButtonText = trl("OK"),
        error = ConnectionError.HostKeyVerificationFailed("example.com")
    )
