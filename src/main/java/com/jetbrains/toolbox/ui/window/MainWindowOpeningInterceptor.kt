package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.platform.navigation.MainWindowNavigationInterceptor
import fleet.kernel.change
import java.net.URI

/**
 * Requests the main window to be shown whenever a navigation targets it.
 */
class MainWindowOpeningInterceptor : MainWindowNavigationInterceptor {
  /**
   * The URI is ignored: every intercepted navigation only requests the main window to be shown.
   */
  override suspend fun intercept(uri: URI) {
    change {
      WindowShowRequestEntity.requestShow(KnownWindowIds.mainWindow)
    }
  }
}
