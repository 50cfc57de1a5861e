/*
 * Pairs a screen transition's source and target with its UIGenerator value.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.fus.FusEnums

data class NavigationContext(val from: Screen, val to: Screen, val generator: FusEnums.UIGenerator)
