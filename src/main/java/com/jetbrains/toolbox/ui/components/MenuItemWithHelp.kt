/*
 * Builds menu rows with a context-help icon after the item content. MenuItemWithHelp supplies that
 * icon as the trailing slot and hands its content to MenuItemWithTrailing, which lays out the row.
 * The icon's tint follows its own hover state.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.HSpacer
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
  MenuItemWithTrailing(modifier = modifier, trailing = {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val modifier = Modifier.hoverable(interactionSource)
    val iconColor = if (hovered) CrystalPalette.General.primaryIcon.current else CrystalPalette.General.secondaryIcon.current
    ContextHelp(contentDescription, icon, modifier, tint = iconColor, helpContent = helpContent)
  }, content = { content() })
}

/** A menu item's row: its [content], then [trailing] (a help icon) after a small gap. */
@Composable
fun MenuItemWithTrailing(modifier: Modifier = Modifier, trailing: @Composable () -> Unit, content: @Composable () -> Unit) {
  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    // With fill = false, the content may shrink to leave room for the trailing icon but does not
    // stretch. This places the icon right after the content rather than at the row's far end.
    Box(Modifier.weight(1f, fill = false)) { content() }
    HSpacer(1.unit)
    trailing()
  }
}
