/*
 * Maps each standard remote environment state to one of four text-and-background color pairs.
 * Active gets green and Hibernated gets purple. Unhealthy, unreachable, failed and deleted states
 * get red, and transitional or not-yet-running states get a neutral gray. The pairs are built once
 * as private properties of the singleton and shared by every call.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.api.core.ui.color.StateColor
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState.*
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

object EnvironmentStateColorPaletteImpl : EnvironmentStateColorPalette {
    /**
     * The when has no else branch, so a state constant added to StandardRemoteEnvironmentState
     * must be mapped here before this compiles.
     */
    override fun getColor(state: StandardRemoteEnvironmentState): StateColor =
        when (state) {
            Active -> active
            Unhealthy -> error
            Unreachable -> error
            Hibernated -> hibernated
            Restarting -> restarting
            Initializing -> restarting
            Activating -> restarting
            Hibernating -> restarting
            Deleting -> restarting
            Error -> error
            Deleted -> error
            Failed -> error
            FailedToStart -> error
            Created -> restarting
            Inactive -> restarting
            PreparingTool -> restarting
        }

    private val active = StateColor(
        color = CrystalPalette.Statuses.greenText.toGatewayThemeColor(),
        backgroundColor = CrystalPalette.Statuses.greenBackground.toGatewayThemeColor()
    )
    private val error = StateColor(
        color = CrystalPalette.Statuses.redText.toGatewayThemeColor(),
        backgroundColor = CrystalPalette.Statuses.redBackground.toGatewayThemeColor()
    )
    private val hibernated = StateColor(
        color = CrystalPalette.Statuses.purpleText.toGatewayThemeColor(),
        backgroundColor = CrystalPalette.Statuses.purpleBackground.toGatewayThemeColor()
    )
    /**
     * Unlike the other pairs, the background here is assembled from separate light and dark gray
     * entries rather than taken from a ready-made status color in the palette.
     */
    private val restarting = StateColor(
        color = CrystalPalette.General.secondaryText.toGatewayThemeColor(),
        backgroundColor = ThemeColor(
            light = CrystalPalette.Grays.black6,
            dark = CrystalPalette.Grays.white7,
        ).toGatewayThemeColor(),
    )
}
