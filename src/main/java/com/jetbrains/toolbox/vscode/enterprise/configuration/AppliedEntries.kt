package com.jetbrains.toolbox.vscode.enterprise.configuration

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One editor setting the organisation applied: its key in settings.json and its value. */
@Serializable
data class SettingEntry(val key: String, val value: JsonElement)

/** The settings applied to one tool, kept so that they are applied once. */
@Serializable
data class SettingsForTool(val toolId: String, val entries: List<SettingEntry>)

/** The extensions installed into one tool for the organisation, kept so that they are installed once. */
@Serializable
data class ExtensionsForTool(val toolId: String, val extensions: Set<String>)
