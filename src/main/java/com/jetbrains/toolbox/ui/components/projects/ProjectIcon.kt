package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.platform.ui.images.uiImage
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.theme.monospaceFontFamily

/**
 * Default for size. The default avatar corner radius is size / 7, so a 28.dp icon gets 4.dp
 * corners.
 */
private val DefaultProjectIconSize = 3.5.unit

/**
 * Composable for displaying a project icon, which can be either a custom image icon or a generated avatar icon.
 *
 * @param iconData The data representing the project icon, either as a custom image or a generated avatar.
 * @param modifier The modifier to be applied to the icon.
 * @param size The size of the icon in density-independent pixels (dp). This is used for both width and height.
 * @param avatarFontFamily The font family to use for avatar text.
 * @param customAvatarTextColor The color of the avatar text, or null for the default.
 * @param avatarShape The shape of the avatar. Defaults to rounded corners of a seventh of the size.
 * @param deleted Whether the project associated with this icon has been marked as deleted. When true, the icon image appears with reduced opacity.
 */
@Composable
fun ProjectIcon(
  iconData: ProjectIconData,
  modifier: Modifier = Modifier,
  size: Dp = DefaultProjectIconSize,
  avatarFontFamily: FontFamily? = monospaceFontFamily,
  customAvatarTextColor: Color? = null,
  avatarShape: Shape? = RoundedCornerShape(size / 7),
  deleted: Boolean = false,
) {
  // Avatars take size and deleted as parameters, while images get both through the modifier.
  when (iconData) {
    is ProjectAvatarIconData -> Avatar(
      name = iconData.name,
      modifier = modifier,
      seed = iconData.avatarSeed,
      fontFamily = avatarFontFamily,
      customTextColor = customAvatarTextColor,
      size = size,
      shape = avatarShape ?: RoundedCornerShape(size / 7),
      disabled = deleted
    )

    is ProjectImageIconData -> {
      val iconSet = iconData.iconSet
      // Each theme falls back to the other variant, so a set holding only one image shows it in
      // both themes.
      val light = iconSet.light ?: iconSet.dark
      val dark = iconSet.dark ?: iconSet.light
      // The 0.3 alpha is applied after size and dims a deleted project's image to 30% opacity.
      Image(
        image = image(light = light, dark = dark).uiImage,
        contentDescription = null,
        modifier = modifier
          .size(size)
          .let { if (deleted) it.alpha(0.3f) else it },
      )
    }
  }
}
