package com.jetbrains.toolbox.ui.components

import org.jetbrains.crystal.theme.CrystalPalette

/** Colour of the dot that marks an active connection. */
val CONNECTION_ACTIVE_COLOR = CrystalPalette.Statuses.green

/** Colour of the dot that marks a failed connection. */
val CONNECTION_ERROR_COLOR = CrystalPalette.Statuses.red
