/*
 * Opens the gateway error dialog for SSH with a plain Throwable rather than a ConnectionError,
 * using the first filler sentence as its message.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.ui.components.loremIpsumSentences

suspend fun showThrowableErrorDialog(dialogManager: DialogManager) =
    dialogManager.showGatewayErrorDialog(
        providerName = "SSH",
        devEnvironmentId = null,
        okButtonText = trl("OK"),
        error = Throwable(loremIpsumSentences.first())
    )
