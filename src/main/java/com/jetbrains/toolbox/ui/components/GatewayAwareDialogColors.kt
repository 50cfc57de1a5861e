/*
 * Resolves dialog colors from composition locals, choosing the gateway popup palette when
 * LocalGatewayIntegration is true and the standard dialog palette otherwise; every getter is
 * composable, so read it only inside composition.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.GATEWAY_POPUP_BACKGROUND
import com.jetbrains.toolbox.ui.GATEWAY_POPUP_BORDER_COLOR
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import org.jetbrains.crystal.DIALOG_BACKGROUND
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR

object GatewayAwareDialogColors {
  val background: Color
    @Composable
    get() {
      return if (LocalGatewayIntegration.current) GATEWAY_POPUP_BACKGROUND.current else DIALOG_BACKGROUND.current
    }

  val content: Color
    @Composable
    get() {
      // In gateway mode the content color inherits whatever LocalContentColor the surrounding
      // composition provides.
      return if (LocalGatewayIntegration.current) LocalContentColor.current
      else SECONDARY_TEXT_COLOR.current
    }

  val border: Color
    @Composable
    get() {
      // The border color ignores the gateway flag.
      return GATEWAY_POPUP_BORDER_COLOR.current
    }
}
