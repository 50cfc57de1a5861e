/*
 * Draws a workspace as an avatar that shows its title and uses its location as the seed, so
 * workspaces at the same location get the same seed.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.app.workspaces.WorkspaceEntity
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.theme.monospaceFontFamily

@Composable
fun WorkspaceIcon(
  workspace: WorkspaceEntity,
  modifier: Modifier = Modifier,
  size: Dp = DefaultWorkspaceIconSize,
  avatarFontFamily: FontFamily? = monospaceFontFamily,
  customAvatarTextColor: Color? = null,
  avatarShape: Shape = RoundedCornerShape(size/7),
  deleted: Boolean = false,
) {
  Avatar(
    name = workspace.title,
    modifier = modifier,
    seed = workspace.location,
    fontFamily = avatarFontFamily,
    customTextColor = customAvatarTextColor,
    size = size,
    shape = avatarShape,
    disabled = deleted,
  )
}

private val DefaultWorkspaceIconSize: Dp = 3.5.unit
