/*
 * Defines a closed set of configurator types whose default label is a fixed localized
 * "Configuring…" and whose default priority is DEFAULT, both of which implementations may
 * override.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.StateFlow

public sealed interface ToolConfigurator {
    public val displayName: StateFlow<LocalizableString> get() = SingleStateFlow(trl("Configuring…"))
    public val priority: Priority get() = Priority.DEFAULT

    /**
     * Constants run from HIGHEST to LOW, so the ordinal rises as priority falls.
     */
    public enum class Priority {
        HIGHEST,
        HIGH,
        DEFAULT,
        LOW,
    }
}
