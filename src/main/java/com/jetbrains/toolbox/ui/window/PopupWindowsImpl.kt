/*
 * Opens popups through ComposeWindowManager.showDialog. The project popup looks up the
 * welcome-screen model of the given channel and shows its IdeWidget at tray-widget size. The dummy
 * popup shows fixed text in a 300 by 200 dp dialog.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.Text
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.views.ide.IdeWidget

/**
 * Popups open as undecorated dialogs that close when they lose focus.
 */
class PopupWindowsImpl(
  private val composeWindowManager: ComposeWindowManager,
  private val welcomeScreenManager: WelcomeScreenManager,
) : PopupWindows {

  override suspend fun showProjectPopup(channelId: String, location: Point?) {
    // The model is fetched before the dialog opens. The channel id string is wrapped as a
    // ChannelId as it is.
    val model = welcomeScreenManager.getModel(ChannelId(channelId))
    // A null location uses the platform's default placement. Otherwise the point's x and y are
    // taken directly as dp values.
    composeWindowManager.showDialog(
      id = WindowId("ProjectPopup"),
      size = DpSize(TRAY_WIDGET_WIDTH, TRAY_WIDGET_HEIGHT),
      position = location?.let { WindowPosition(it.x.dp, it.y.dp) } ?: WindowPosition.PlatformDefault,
      undecorated = true,
      closeOnFocusLost = true,
    ) {
      IdeWidget(model)
    }
  }

  override suspend fun showDummyPopup() {
    // Unlike the project popup, this dialog is opened with a null id.
    composeWindowManager.showDialog(
      id = null,
      size = DpSize(300.dp, 200.dp),
      undecorated = true,
      closeOnFocusLost = true,
    ) {
      Text("Popup")
    }
  }
}
