/*
 * Opens an alert dialog through the dialog manager, with a translated title and OK button, and the
 * first filler sentence as its only message text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.ui.components.loremIpsumSentences

// Shows an alert of the currently selected level.
suspend fun showAlertDialog(dialogManager: DialogManager, levelState: MutableState<AlertLevel>) {
    // The level is read once, when the call starts, so later changes to levelState do not change
    // this dialog.
    dialogManager.showAlertDialog(
        alertLevel = levelState.value,
        title = trl("Title"),
        message = listOf(DescriptionTree.Text(trl(loremIpsumSentences.first()))),
        okButtonText = trl("OK"),
    )
}
