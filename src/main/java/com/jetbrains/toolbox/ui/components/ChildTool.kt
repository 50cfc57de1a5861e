/*
 * Draws one child tool as a small clickable list item with an icon and a title that can show an
 * "opening…" subtitle. The public overload takes the tool's view state and passes only its title
 * and icon to the private overload. That overload builds the item and keeps a local opening flag,
 * which a click turns on.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.SmallItem
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.platform.ui.images.uiImage
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.animations.rememberResettableState
import kotlin.time.Duration

/**
 * Because only title and icon are passed on, isEnabled stays true here, so the icon is never drawn
 * in black and white from this entry point.
 */
@Composable
fun ChildTool(
  tool: InstalledToolViewState.ChildTool,
  onLaunch: () -> Unit,
  modifier: Modifier = Modifier
) {
  ChildTool(
    title = tool.title,
    icon = tool.icon,
    onLaunch = onLaunch,
    modifier = modifier
  )
}

@Composable
private fun ChildTool(
  title: String,
  icon: Image?,
  isEnabled: Boolean = true,
  onLaunch: () -> Unit,
  modifier: Modifier,
  openingStateDuration: Duration = RESETTABLE_STATE_TIMEOUT
) {
  // Shows the "opening…" subtitle after a launch until the state resets
  var openingState by rememberResettableState(false, openingStateDuration)
  // The flag is set before onLaunch runs, so the subtitle is requested even if the launch callback
  // throws.
  SmallItem(
    onClick = {
      openingState = true
      onLaunch()
    },
    modifier = modifier,

    icon = { iconSize ->
      Box(modifier = Modifier.width(ItemSize.L.iconSize), contentAlignment = Alignment.CenterEnd) {
        // A null icon falls back to Image.Empty. The Box is as wide as a large item's icon and
        // aligns to the end, so smaller icons stay right-aligned in that fixed slot.
        Image(image = (icon ?: Image.Empty).uiImage,
          contentDescription = "$title icon",
          modifier = Modifier.size(iconSize),
          colorFilter = if (!isEnabled) ColorFilter.blackAndWhite() else null)
      }
    },

    title = {
      val i18n = LocalI18n.current
      ItemTitle(title = title, description = if (openingState) i18n.tr("opening…") else null)
    }
  )
}
