/*
 * Extends the read side of enterprise Toolbox settings with applySettings, which takes a complete
 * EnterpriseToolboxSettings value for the implementer to act on.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
interface EnterpriseToolboxSettingsManager : EnterpriseToolboxSettingsProvider {

    fun applySettings(settings: EnterpriseToolboxSettings)
}
