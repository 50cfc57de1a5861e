/*
 * Switches internal-mode and station-mode settings in response to "toolbox" URIs whose path starts
 * with "/internal/". canHandle filters the URIs, and handle then picks the command from the rest
 * of the path. Station commands also restart the app through the restart inhibitor, while the
 * plain enable and disable commands only save settings and notify.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.settings.withBackgroundEffects

import java.net.URI

import org.tinylog.kotlin.Logger

class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications,
    private val i18n: I18n,
    private val exitTrigger: ExitTrigger,
    private val appRestartInhibitor: AppRestartInhibitor,
    private val osIntegrationManager: OSIntegrationManager
) : ProtocolHandler {

    // The command follows the "/internal/" prefix checked in canHandle
    override suspend fun handle(uri: URI) = when (uri.path.substring(10)) {
        "enable" -> {
            // Enabling or disabling internal mode changes only enabled; the station flags
            // keep their values and no restart follows.
            settingsManager.updateInternalSettings { it.copy(enabled = true) }
            Logger.info("Internal mode enabled")
            notifications.showInfoMessage(i18n.tr("Internal mode enabled"))
        }
        "disable" -> {
            settingsManager.updateInternalSettings { it.copy(enabled = false) }
            Logger.info("Internal mode disabled")
            notifications.showInfoMessage(i18n.tr("Internal mode disabled"))
        }
        "station/enable" -> {
            // Station enable also forces background effects to AlwaysOn in the same update as the
            // three internal flags.
            settingsManager.updateSettings {
                it.copy(
                    internal = it.internal.copy(enabled = true, stationMode = true, stationUi = true),
                    ui = it.ui.withBackgroundEffects(BackgroundEffects.AlwaysOn)
                )
            }
            settingsManager.updateInternalSettings { it.copy(enabled = true, stationMode = true, stationUi = true) }
            Logger.info("Station mode enabled")
            notifications.showInfoMessage(i18n.tr("Station mode enabled"))
            restart("Enabled Station mode")
        }
        "station/disable" -> {
            // Clears all three flags, including enabled, but leaves the UI background effects as
            // they are.
            settingsManager.updateInternalSettings { it.copy(enabled = false, stationMode = false, stationUi = false) }
            Logger.info("Station mode disabled")
            notifications.showInfoMessage(i18n.tr("Station mode disabled"))
            restart("Disabled Station mode")
        }
        else -> {}
    }

    /**
     * Starts the app through the OS integration before calling exit with the reason, so that a new
     * instance is launched before this one shuts down.
     */
    private suspend fun restart(reason: String) {
        appRestartInhibitor.requestRestart {
            osIntegrationManager.runToolboxApp()
            exitTrigger.exit(reason)
        }
    }

    /**
     * Keeps the ProtocolHandler default unchanged.
     */
    override val impliesUiMode: Boolean
        get() = super.impliesUiMode

    /**
     * Both conditions must hold for handle's fixed-offset substring to be valid.
     */
    override suspend fun canHandle(uri: URI): Boolean {
        return uri.host == "toolbox" && uri.path.startsWith("/internal/")
    }
}
