/*
 * Opens a general input dialog that is prefilled with a sample value and has a translated title,
 * OK and Cancel buttons and a filler-sentence message.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.ui.components.loremIpsumSentences

// Shows an input dialog and stores the submitted string in dialogResult.
suspend fun showInputDialog(dialogManager: DialogManager, dialogResult: MutableState<String?>) {
    // Suspends until the dialog returns; the result type must fit the nullable String state.
    val result = dialogManager.showInputDialog(
        title = trl("Title"),
        message = listOf(DescriptionTree.Text(trl(loremIpsumSentences.first()))),
        inputType = InputType.GENERAL,
        initialValue = "Initial value",
        okButtonText = trl("OK"),
        cancelButtonText = trl("Cancel"),
    )

    // Each call replaces any earlier stored value.
    dialogResult.value = result
}
