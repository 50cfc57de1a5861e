/*
 * Describes one wizard button: an optional label, an enabled flag and a click handler that
 * receives the wizard scope.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString

data class WizardAction(
    val buttonText: LocalizableString? = null,
    val enabled: Boolean = true,
    val onClick: ((WizardScope) -> Unit)? = null
) {

    companion object {
        /**
         * Shared instance with every default: no label, enabled, no handler.
         */
        val default = WizardAction()
    }
}
