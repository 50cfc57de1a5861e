package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.toThemeColor
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Display state for a connection: theme colours, a localized label, an icon, and whether the
 * connection counts as active. Each data object below reads the palette once, on first access, and
 * keeps those colours. Each is a singleton whose toString is its name. Other subclasses of this
 * open class compare by identity unless they override equals.
 */
open class ConnectionStatus(
    val color: ThemeColor,
    val background: ThemeColor,
    val text: LocalizableString,
    val icon: EnvironmentStateIcons,
    val isActive: Boolean
) {
    /**
     * Every environment-state status before Connecting pairs its label with the palette entry of
     * the same name. The exceptions are NoAgent, PreparingTool and Unreachable, which borrow
     * another state's colours.
     */
    data object Created : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).backgroundColor),
        trl("Created"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Initializing : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor),
        trl("Initializing"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Activating : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).backgroundColor),
        trl("Activating"),
        EnvironmentStateIcons.Connecting,
        false
    )

    /**
     * The Active icon here does not make this status active: isActive is false.
     */
    data object Active : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor),
        trl("Active"),
        EnvironmentStateIcons.Active,
        false
    )

    data object Unhealthy : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).backgroundColor),
        trl("Unhealthy"),
        EnvironmentStateIcons.Error,
        false
    )

    data object Inactive : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor),
        trl("Inactive"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Deleting : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).backgroundColor),
        trl("Deleting"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Restarting : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).backgroundColor),
        trl("Restarting"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Deleted : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).backgroundColor),
        trl("Deleted"),
        EnvironmentStateIcons.Error,
        false
    )

    data object FailedToStart : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).backgroundColor),
        trl("Failed to start"),
        EnvironmentStateIcons.Error,
        false
    )

    /**
     * This takes its colours from the Error state but shows the Active icon. The icon alone does
     * not separate it from a healthy status.
     */
    data object NoAgent : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor),
        trl("No agent"),
        EnvironmentStateIcons.Active,
        false
    )

    data object Error : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor),
        trl("Error"),
        EnvironmentStateIcons.Error,
        false
    )

    data object Failed : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).backgroundColor),
        trl("Failed"),
        EnvironmentStateIcons.Error,
        false
    )

    /**
     * This borrows the Inactive palette entry because it has no state of its own. Its colours
     * therefore match Inactive and Disconnected.
     */
    data object PreparingTool : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor),
        trl("Preparing tool"),
        EnvironmentStateIcons.Connecting,
        false
    )

    /**
     * This uses the Error palette entry, so it looks the same as Error and NoAgent. Only the label
     * and icon tell them apart.
     */
    data object Unreachable : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor),
        trl("Unreachable"),
        EnvironmentStateIcons.Error,
        false
    )

    data object Hibernated : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).backgroundColor),
        trl("Hibernated"),
        EnvironmentStateIcons.Hibernated,
        false
    )

    data object Hibernating : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).backgroundColor),
        trl("Hibernating"),
        EnvironmentStateIcons.Connecting,
        false
    )

    /**
     * This reuses the Initializing colours and differs from Initializing only in its label.
     */
    data object Connecting : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor),
        trl("Connecting"),
        EnvironmentStateIcons.Connecting,
        false
    )

    /**
     * This is the only status constructed with isActive true. Code that checks isActive treats
     * every other status, including Active, as not active.
     */
    data object Connected : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor),
        trl("Connected"),
        EnvironmentStateIcons.Active,
        true
    )

    /**
     * This has the Inactive colours but the Offline icon, which no other status in this set uses.
     */
    data object Disconnected : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor),
        trl("Disconnected"),
        EnvironmentStateIcons.Offline,
        false
    )
}
