package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant

/** The dialog that asks for an update of the program because the organisation requires a newer version. */
sealed interface ToolboxVersionUpdateDialog {
    /** This version is below the organisation's minimum. */
    data class UnsupportedVersion(val minimumSupportedVersion: BuildNumber) : ToolboxVersionUpdateDialog

    /** This version must be updated before [deadline]. */
    data class RestrictedVersion(val deadline: Instant, val reason: String) : ToolboxVersionUpdateDialog
}

/** Shows and hides the dialog. */
interface ToolboxVersionUpdateDialogPresenter {
    fun presentDialog(dialog: ToolboxVersionUpdateDialog)

    fun hideDialog()
}

/** The dialog shown now, or null. */
interface ToolboxVersionUpdateDialogProvider {
    val dialog: StateFlow<ToolboxVersionUpdateDialog?>
}
