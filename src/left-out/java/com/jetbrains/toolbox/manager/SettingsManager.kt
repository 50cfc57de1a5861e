/*
 * Exposes mutable settings state together with a separately held proxy password, within a
 * coroutine scope.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

interface SettingsManager : CoroutineScope {
    val settings: MutableStateFlow<SelfSettings>

    var proxyPassword: String
}
