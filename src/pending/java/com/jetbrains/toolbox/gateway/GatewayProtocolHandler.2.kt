package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.platform.tools.PluginId

/**
 * Returns true only when the plugin was found and the user accepted its installation.
 */
suspend fun suggestInstallPlugin(
  pluginId: PluginId,
  pluginManager: PluginManager,
  snackbarManager: SnackbarManager,
  windowManager: WindowManager,
  i18n: I18n,
): Boolean {
  // Takes only the first list the flow emits, suspending until it emits, so later updates to
  // available plugins are not seen.
  val foundPlugin = pluginManager.availablePluginsForInstallation.first().find { it.xmlId == pluginId }
  if (foundPlugin == null) {
    Logger.warn("Cannot find a plugin for $pluginId")
    return false
  }
  windowManager.showWindow()
  delay(500) // give the window time to appear before showing the snackbar
  val info = SnackbarInfo(
    title = i18n.tr("{{pluginName}} plugin is required", "pluginName" to foundPlugin.name),
    message = i18n.tr("To work with {{pluginName}}, install the plugin", "pluginName" to foundPlugin.name),
    primaryActionText = i18n.tr("Install"),
    secondaryActionText = i18n.tr("Cancel"),
    isTransient = true,
    notificationType = FusEnums.NotificationType.PLUGIN_INSTALL_VIA_LINK,
    eventPageId = "install plugin ${foundPlugin.xmlId}"
  )
  val result = snackbarManager.showSnackbar(info)

  // Any result other than the primary action, including the secondary action, counts as a refusal
  // and installs nothing.
  if (result != SnackbarResult.PrimaryAction) {
    Logger.info { "User rejected plugin ${foundPlugin.xmlId} installation with $result" }
    return false
  }
  Logger.info { "User accepted plugin ${foundPlugin.xmlId} installation" }
  pluginManager.install(foundPlugin.xmlId)
  return true
}
