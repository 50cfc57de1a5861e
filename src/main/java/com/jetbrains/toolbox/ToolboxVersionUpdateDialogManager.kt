/*
 * Holds at most one pending update dialog in a StateFlow. presentDialog sets it, hideDialog clears
 * it to null, and observers collect the read-only flow. One object fills both the presenter and
 * provider roles.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ToolboxVersionUpdateDialogManager : ToolboxVersionUpdateDialogPresenter,
    ToolboxVersionUpdateDialogProvider {

    /**
     * Null means no dialog; presenting again replaces the current one.
     */
    private val _dialog = MutableStateFlow<ToolboxVersionUpdateDialog?>(null)
    /**
     * A read-only view, so collectors cannot change the value; StateFlow skips equal values.
     */
    override val dialog: StateFlow<ToolboxVersionUpdateDialog?> = _dialog.asStateFlow()

    override fun presentDialog(dialog: ToolboxVersionUpdateDialog) {
        _dialog.value = dialog
    }

    override fun hideDialog() {
        _dialog.value = null
    }
}
