package com.jetbrains.toolbox.subscriptions

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.WellKnownChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * When the "update all tools automatically" setting changes, every installed tool (the program itself aside, which
 * follows its own update settings) takes the new value as its own automatic update.
 */
class AutoUpdateToolsAppSettingSubscription(
    settings: StateFlow<SelfSettings>,
    toolManager: ToolManager,
    scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) {
    init {
        scope.launch {
            settings.map { it.tools.updateAllAutomatically }.distinctUntilChanged().drop(1).collect { value ->
                toolManager.model.value.keys.filter { it != WellKnownChannelId.toolbox }
                    .forEach { id -> toolManager.changeChannelSettings(id) { it.copy(autoUpdate = value) } }
            }
        }
    }
}
