package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo

/** The settings of [settings] whose plugin is not in [excluded], in their order. */
internal fun without(
  settings: List<EnterpriseSettingWithPluginInfo>,
  excluded: List<EnterpriseSettingWithPluginInfo>,
): List<EnterpriseSettingWithPluginInfo> {
  val excludedIds = excluded.mapTo(HashSet()) { it.pluginId }
  return settings.filterNot { it.pluginId in excludedIds }
}
