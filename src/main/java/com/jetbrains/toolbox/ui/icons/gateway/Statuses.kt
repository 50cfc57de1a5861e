package com.jetbrains.toolbox.ui.icons.gateway

import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.ui.icons.Gateway
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Warning
import org.jetbrains.crystal.icons.icon.error as crystalError

/** The status icons of the remote-development set: crystal's error and warning shapes. */
val Gateway.error: ImageVector get() = Icon.crystalError

val Gateway.warning: ImageVector get() = Icon.Warning
