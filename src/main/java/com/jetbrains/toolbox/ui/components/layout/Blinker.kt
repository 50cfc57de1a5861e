/*
 * Top and bottom blinkers read localGatewayIntegration and draw the library blinker only when it
 * is false. They match the BoxScope.(Dp) slot type used for blinkers.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.localGatewayIntegration
import org.jetbrains.crystal.layout.BottomBlinker
import org.jetbrains.crystal.layout.TopBlinker

@Composable
fun BoxScope.GatewayAwareTopBlinker(height: Dp) {
  val isGatewayIntegration = localGatewayIntegration.current
  // When it is true, nothing is drawn.
  if (!isGatewayIntegration) {
    TopBlinker(height)
  }
}

@Composable
fun BoxScope.GatewayAwareBottomBlinker(height: Dp) {
  val isGatewayIntegration = localGatewayIntegration.current
  if (!isGatewayIntegration) {
    BottomBlinker(height)
  }
}
