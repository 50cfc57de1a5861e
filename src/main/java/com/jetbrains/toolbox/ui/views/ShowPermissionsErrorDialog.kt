/*
 * Opens the gateway error dialog for SSH with a sample key path reported as having overly wide
 * permissions, and no dev environment attached.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DialogManager

suspend fun showPermissionsErrorDialog(dialogManager: DialogManager) =
    dialogManager.showGatewayErrorDialog(
        providerName = "SSH",
        devEnvironmentId = null,
        okButtonText = trl("OK"),
        error = ConnectionError.TooWidePermissions("key-path-example")
    )
