/*
 * Exposes the enterprise Toolbox settings as an observable StateFlow holding the current value.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.coroutines.flow.StateFlow

interface EnterpriseToolboxSettingsProvider {

    val settings: StateFlow<EnterpriseToolboxSettings>
}
