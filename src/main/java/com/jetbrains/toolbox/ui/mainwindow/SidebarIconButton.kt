package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

/** Size, in units, of the icons drawn in sidebar items and buttons. */
internal const val SIDEBAR_ITEM_ICON_SIZE = 2

/**
 * A square button in the sidebar's header: [content] over a background that shows while
 * [isSelected].
 */
@Composable
internal fun SidebarIconButton(
  contentDescription: String,
  indication: Indication?,
  isSelected: Boolean,
  onClick: () -> Unit,
  content: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(0.75.unit)
  Box(
    modifier = Modifier
      .background(if (isSelected) CrystalPalette.General.primaryBackground.current else Color.Transparent, shape)
      .clickable(remember { MutableInteractionSource() }, indication, role = Role.Button, onClick = onClick)
      .semantics { this.contentDescription = contentDescription },
    contentAlignment = Alignment.Center,
  ) {
    content()
  }
}

/**
 * The sidebar toggle's placeholder art: the sidebar image while [uncollapse] is true (the sidebar is open), the
 * collapsed-sidebar image while it is false. It is tinted with the theme's primary icon colour; [color] is not used.
 */
@Composable
internal fun SidebarToggleMorphingIcon(uncollapse: Boolean, color: Color, modifier: Modifier = Modifier) {
  Icon(if (uncollapse) GenericImageKeys.sidebar else GenericImageKeys.sidebarCollapsed, size = SIDEBAR_ITEM_ICON_SIZE.unit, modifier = modifier)
}
