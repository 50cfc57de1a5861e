/*
 * Shows a confirmation dialog titled "Title", with the first lorem-ipsum sentence as its message
 * and OK and Cancel buttons, each string passed through trl.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.ui.components.loremIpsumSentences

suspend fun showGatewayConfirmation(dialogManager: DialogManager) {
  dialogManager.showConfirmationDialog(
    title = "Title".trl(),
    message = listOf(DescriptionTree.Text(loremIpsumSentences.first().trl())),
    confirmButtonText = "OK".trl(),
    cancelButtonText = "Cancel".trl()
  )
}
