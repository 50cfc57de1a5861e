package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Drawn behind the content by WithBackground, which passes a fill-max-size modifier.
 */
interface Background {

    @Composable
    fun render(modifier: Modifier)

    @Composable
    fun windowBackground(): Color
}

/**
 * Used when no provider is present. Holding a MutableState lets BackgroundEffect swap the
 * background in place without a new provider.
 */
val LocalBackground = compositionLocalOf<MutableState<Background>> {
  mutableStateOf(GradientBackground(unknownBackgroundColors.fromPluginColors()))
}

/**
 * Container for its [content] that also renders the current background.
 * If background effects are disabled, the content will still be provided, but just no background will be rendered.
 */
@Composable
fun WithBackground(
  content: @Composable () -> Unit,
) {
  Box(Modifier.fillMaxSize()) {
    if (LocalShowBackgroundEffects.current) {
      val bg by LocalBackground.current
      // Keyed by the background's class so switching background types recreates its composition
      key(bg.javaClass) {
        bg.render(Modifier.fillMaxSize())
      }
    }

    // Content gets the general island color whatever background is active.
    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.islandBackground) {
      content()
    }
  }
}

/**
 * Background effect that will be applied for the duration of this composable.
 *
 * @param background The [Background] that will be applied when this composable is rendered.
 */
@Composable
fun BackgroundEffect(background: Background) {
  val backgroundsContext = LocalBackground.current
  // Keyed on the background, so passing a new instance disposes the old effect (restoring the
  // prior value) before installing the new one.
  DisposableEffect(background) {
    // Captured so that nested effects restore in reverse order when they are disposed.
    val oldBg = backgroundsContext.value
    backgroundsContext.value = background
    onDispose {
      backgroundsContext.value = oldBg
    }
  }
}

@Composable
fun DefaultGradientBackgroundEffect(
  colors: com.jetbrains.toolbox.platform.ui.theme.BackgroundColors,
) {
  // Remembered per colors, because a fresh instance on every recomposition would restart the
  // DisposableEffect.
  val background = remember(colors) { GradientBackground(colors.fromPluginColors()) }
  
  BackgroundEffect(background)
}
