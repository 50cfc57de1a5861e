/*
 * Opens a confirmation dialog with a translated title, OK and Cancel buttons and a filler-sentence
 * message, then copies the returned answer into the given state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.ui.components.loremIpsumSentences

// Shows a confirmation dialog and stores the user's answer in dialogResult.
suspend fun showConfirmationDialog(dialogManager: DialogManager, dialogResult: MutableState<Boolean?>) {
    // Suspends until the manager returns, so the state is written only after the dialog yields a
    // result.
    val result = dialogManager.showConfirmationDialog(
        title = trl("Title"),
        message = listOf(DescriptionTree.Text(trl(loremIpsumSentences.first()))),
        confirmButtonText = trl("OK"),
        cancelButtonText = trl("Cancel")
    )

    // Each call replaces any earlier stored answer, which Compose readers of the state then see.
    dialogResult.value = result
}
