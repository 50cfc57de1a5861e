/*
 * Shows an icon button that moves the user from the current window to the main window. Settings,
 * the main window manager, the window descriptor, the statistics manager and the window id all
 * come from composition locals. A click launches a coroutine on the Swing dispatcher, carrying the
 * rhizome context. That coroutine closes this window, runs the optional callback, opens the main
 * window on the given screen and then logs a usage counter. Nothing renders unless multi-window
 * mode is on and a manager exists.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.localRhizomeContext
import com.jetbrains.toolbox.ui.localMainWindowManager
import com.jetbrains.toolbox.ui.localSettingsManager
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.localWindowId
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.largeIconContainerSize
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
fun OpenInMainWindowAction(
  modifier: Modifier = Modifier,
  tooltipText: String? = null,
  tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
  screen: Screen? = null,
  icon: ImageKey? = null,
  isLargeButton: Boolean = false,
  beforeScreenShown: (() -> Unit)? = null,
) {
  val settingsManager = localSettingsManager.current
  // Collecting as state recomposes on settings changes, so the button appears or vanishes when
  // multi-window mode is toggled.
  val settings by settingsManager.settings.collectAsState()
  val mainWindowManager = localMainWindowManager.current
  val window = LocalWindowDescriptor.current
  val statisticsManager = localStatisticsManager.current
  val windowId = localWindowId.current
  // The action is only shown in multi-window mode when a main window manager is available
  if (settings.internal.multiWindowMode && mainWindowManager != null) {
    Box(modifier = modifier) {
      TooltipArea(
        text = tooltipText,
        tooltipPlacement = tooltipPlacement,
      ) {
        // Composition locals can only be read during composition, so the context is captured here
        // for use in the click handler.
        val rhizomeContext = localRhizomeContext.current
        IconButton(
          icon ?: GenericImageKeys.wideWindow,
          size = if (isLargeButton) largeIconContainerSize else defaultIconContainerSize,
          onClick = {
            CoroutineScope(Dispatchers.Swing + rhizomeContext).launch {
              // The counter is logged only if every earlier step completes without throwing.
              window.close()
              beforeScreenShown?.invoke()
              // A null screen is passed through unchanged.
              mainWindowManager.showMainWindow(screen)
              statisticsManager.logger.log(Fus.Counters.WindowManagement.openInMainWindowAction, windowId.name)
            }
          },
        )
      }
    }
  }
}
