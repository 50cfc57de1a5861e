/*
 * Provides six composable lambdas for the top-level header, each built once with the object: a
 * main-menu anchor inside its tooltip, the app logo, a recents item and three icons that take a
 * modifier. Two of those icons draw ProviderListItemUpdateIcon and one draws a yellow warning
 * icon, all with the same (Modifier) -> Unit shape.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.AppImages
import com.jetbrains.toolbox.ui.components.MainMenuMetadata
import com.jetbrains.toolbox.ui.components.mainmenu.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.mainmenu.withMainMenuAnchorTooltip
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.largeIconContainerSize
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Shared composable lambdas used by ViewTopLevelHeader.kt.
 */
object `ComposableSingletons$ViewTopLevelHeaderKt` {
  internal val `lambda$-1222146347`: @Composable (MainMenuMetadata) -> Unit =
    composableLambdaInstance(-1222146347, false, @Composable { menuMetadata: MainMenuMetadata ->
      withMainMenuAnchorTooltip(menuMetadata, true) {
        MainMenuAnchor(menuMetadata, Modifier.size(largeIconContainerSize))
      }
    }) as @Composable (MainMenuMetadata) -> Unit

  /**
   * The lambda receives RowScope, so the two images are laid out side by side in the caller's Row.
   */
  internal val `lambda$-535443686`: @Composable RowScope.() -> Unit =
    composableLambdaInstance(-535443686, false, @Composable { it: RowScope ->
      Image(AppImages.appLogoIcon, modifier = Modifier.requiredSize(22.dp, 26.dp))
      // Only the logo text is tinted, using LocalContentColor at the call site. requiredSize pins
      // both images to exact sizes, whatever constraints the row gives.
      Image(AppImages.appLogoText, modifier = Modifier.requiredSize(73.dp, 25.dp),
            colorFilter = ColorFilter.tint(LocalContentColor.current))
    }) as @Composable RowScope.() -> Unit

  /**
   * The Boolean argument is ignored, so RecentsMenuItem is drawn the same way either way.
   */
  internal val `lambda$-1366648188`: @Composable (Boolean) -> Unit =
    composableLambdaInstance(-1366648188, false, @Composable { it: Boolean ->
      RecentsMenuItem()
    }) as @Composable (Boolean) -> Unit

  internal val `lambda$1432318139`: @Composable (Modifier) -> Unit =
    composableLambdaInstance(1432318139, false, @Composable { it: Modifier ->
      ProviderListItemUpdateIcon(it)
    }) as @Composable (Modifier) -> Unit

  /**
   * The warning icon takes the caller's modifier and the current yellow status color.
   */
  internal val `lambda$-814094740`: @Composable (Modifier) -> Unit =
    composableLambdaInstance(-814094740, false, @Composable { iconModifier: Modifier ->
      Icon(
        key = GenericImageKeys.warning,
        modifier = iconModifier,
        tint = CrystalPalette.Statuses.yellow.current,
      )
    }) as @Composable (Modifier) -> Unit

  internal val `lambda$960761451`: @Composable (Modifier) -> Unit =
    composableLambdaInstance(960761451, false, @Composable { iconModifier: Modifier ->
      ProviderListItemUpdateIcon(iconModifier)
    }) as @Composable (Modifier) -> Unit
}
