package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun MenuItemWithHelp(
  contentDescription: String,
  modifier: Modifier = Modifier,
  icon: ImageKey? = GenericImageKeys.information,
  helpContent: @Composable () -> Unit,
  content: @Composable () -> Unit
) {
  // The outer modifier goes to the whole menu item. The help icon gets its own hover-tracking
  // modifier, and it switches from the secondary to the primary icon colour while the pointer is
  // over it.
  MenuItemWithTrailing(modifier = modifier, trailing = {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val modifier = Modifier.hoverable(interactionSource)
    val iconColor = if (hovered) CrystalPalette.General.primaryIcon.current else CrystalPalette.General.secondaryIcon.current
    ContextHelp(contentDescription, icon, modifier, iconColor = iconColor, content = helpContent)
  }, content = { content() })
}
