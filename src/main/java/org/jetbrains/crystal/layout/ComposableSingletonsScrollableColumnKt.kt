package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

// Composable lambdas that capture nothing, kept as shared singletons.
internal object `ComposableSingletons$ScrollableColumnKt` {
  /**
   * Each lambda only forwards height. Lambdas 1 and 3 draw TopBlinker, and 2 and 4 draw
   * BottomBlinker, each as its own instance.
   */
  internal var lambda_1: @Composable BoxScope.(height: Dp) -> Unit =
      @Composable { height: Dp ->
    TopBlinker(height)
  }

  internal var lambda_2: @Composable BoxScope.(height: Dp) -> Unit =
      @Composable { height: Dp ->
    BottomBlinker(height)
  }

  internal var lambda_3: @Composable BoxScope.(height: Dp) -> Unit =
      @Composable { height: Dp ->
    TopBlinker(height)
  }

  internal var lambda_4: @Composable BoxScope.(height: Dp) -> Unit =
      @Composable { height: Dp ->
    BottomBlinker(height)
  }
}
