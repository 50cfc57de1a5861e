package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * Idle, initial, finished and failed states, and states not listed here, map to an empty string,
 * meaning no progress label is shown.
 */
internal fun ChannelState.displayName(i18n: I18n): String =
    when (this) {
        is ChannelState.Initial -> ""
        is ChannelState.Downloading -> i18n.tr("Downloading…")
        is ChannelState.Idle -> ""
        is ChannelState.Refreshing -> ""
        is ChannelState.InstallationUnsuccessful -> ""
        is ChannelState.Installing -> i18n.tr("Installing…")
        is ChannelState.Configuring -> i18n.tr("Configuring…")
        is ChannelState.PatchDownloading -> i18n.tr("Downloading…")
        is ChannelState.PatchVerifying -> i18n.tr("Verifying…")
        is ChannelState.Patching -> i18n.tr("Applying patches…")
        is ChannelState.Uninstalled -> ""
        is ChannelState.Uninstalling -> i18n.tr("Uninstalling…")
        is ChannelState.Unpacking -> i18n.tr("Unpacking…")
        is ChannelState.UpdatePending -> i18n.tr("Update ready")
        is ChannelState.CancellingPendingUpdate -> i18n.tr("Cancelling…")
        is ChannelState.Verifying -> i18n.tr("Verifying…")
        is ChannelState.BackupVerifying -> i18n.tr("Verifying…")
        is ChannelState.ApplyingConfigurator -> i18n.tr("Configuring…")
        is ChannelState.ResettingSettings -> i18n.tr("Resetting…")
        else -> ""
    }
