package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.hidden
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The channels in the order the user gave them (settings.ordering.installed), channels not in that
 * order appended in the model's order. Hidden tools are left out unless the internal setting shows
 * them. This is the list whose indices the tools screen's reordering refers to.
 */
fun ToolManager.getOrderedTools(settingsManager: SettingsManager): Flow<List<Pair<ChannelId, ChannelState>>> =
    combine(model, settingsManager.settings) { model, settings ->
        val saved = settings.ordering.installed.map { ChannelId(it) }
        val ordered = saved.filter { it in model } + model.keys.filter { it !in saved }
        ordered.distinct()
            .mapNotNull { channelId -> model[channelId]?.let { channelId to it } }
            .filter { settings.internal.showHiddenTools || !it.second.tool.hidden }
    }
