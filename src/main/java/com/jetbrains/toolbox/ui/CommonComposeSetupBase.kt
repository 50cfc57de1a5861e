/*
 * Wraps Compose content in the app's shared composition locals, theme and background.
 * WithCommonLocalsAndTheme turns settings, i18n and theme state flows into display values and
 * provides them together with the injected helpers. Inside that provider it runs extraBlock,
 * applies the Crystal theme with a matching image resolver, and places the caller's block inside a
 * Scaffold and background. Subclasses plug in by overriding extraLocals and extraBlock.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.unit.Density

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.localImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.localImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.localDirectShortcutResolver
import com.jetbrains.toolbox.ui.components.Background
import com.jetbrains.toolbox.ui.components.GradientBackground
import com.jetbrains.toolbox.ui.components.WithBackground
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.components.localBackground
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper

import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.crystal.animations.AnimatedBorderStyle
import org.jetbrains.crystal.animations.localAnimatedBorderStyle
import org.jetbrains.crystal.theme.CrystalTheme

open class CommonComposeSetupBase(
  private val settingsManager: SettingsManager,
  private val themeManager: ThemeManager,
  private val i18nManager: I18nManager,
  private val entityRendererHelper: EntityRendererHelper,
  private val imageIdResolver: ImageIdResolver,
  private val directShortcutResolver: DirectShortcutResolver,
) {

  /**
   * Built once per instance, so a theme switch picks an existing resolver instead of constructing
   * a new one.
   */
  private val lightImageResolver = ImageResolver(ThemeData(dark = false))
  private val darkImageResolver = ImageResolver(ThemeData(dark = true))

  /**
   * Subclasses override this to add locals of their own; the default holds an empty array, so
   * nothing extra is provided.
   */
  open val extraLocals: StateFlow<Array<ProvidedValue<*>>>
    get() = SingleStateFlow(arrayOf())

  /**
   * Runs inside the common provider but before the theme is applied, so it sees every common local
   * but not the Crystal theme or the image resolver.
   */
  @Composable
  open fun extraBlock() {
  }

  @Composable
  fun WithCommonLocalsAndTheme(vararg extraLocals: ProvidedValue<*>, block: @Composable () -> Unit) {
    /**
     * Allow individual instances to provide their own local values.
     */
    val localsFromInheritors = this.extraLocals.collectAsState().value
    val showBackgroundEffects = settingsManager.settings.mapState {
      // The Software graphics API forces background effects off whatever the UI setting says.
      if (it.internal.graphicsApi == GraphicsApi.Software) false else it.ui.backgroundEffects.toBoolean()
    }.collectAsState().value
    val i18nState = i18nManager.state
    // remember keeps one mutable state across recompositions; it starts as a gradient from
    // unknownBackgroundColors. The state object itself is provided, so descendants can replace the
    // background.
    val background = remember { mutableStateOf<Background>(GradientBackground(unknownBackgroundColors.fromPluginColors())) }
    val defaultDensity = LocalDensity.current.density
    // Multiplies the ambient density, so with a density of 2.0 and a scale of 1.25 the content
    // sees 2.5. The font scale is pinned to 1, so text grows only through density.
    val scale = settingsManager.settings.mapState { it.ui.scale }.collectAsState().value
    val symmetricalBorders = settingsManager.settings.mapState {
      if (it.internal.useSymmetricalAnimatedBorderStyle) AnimatedBorderStyle.Symmetrical else AnimatedBorderStyle.Dynamic
    }.collectAsState().value

    // Caller locals and then subclass locals follow the common ones in the same provider. Turning
    // off minimum interactive enforcement stops Material from padding small controls to its
    // minimum touch size.
    CompositionLocalProvider(
      localSettingsManager provides settingsManager,
      localI18n provides i18nState.collectAsState().value,
      LocalLocalization provides PlatformLocalizationImpl(i18nState),
      LocalMinimumInteractiveComponentEnforcement provides false,
      localShowBackgroundEffects provides showBackgroundEffects,
      localBackground provides background,
      LocalDensity provides Density(density = defaultDensity * scale, fontScale = 1f),
      localAnimatedBorderStyle provides symmetricalBorders,
      localEntityRendererHelper provides entityRendererHelper,
      localImageIdResolver provides imageIdResolver,
      localDirectShortcutResolver provides directShortcutResolver,
      *extraLocals,
      *localsFromInheritors
    ) {
      // Collected inside the provider, so a theme change recomposes only this subtree.
      val isDark by themeManager.isDarkTheme().collectAsState()

      extraBlock()
      CrystalThemeWithImageResolver(isDark) {
        Scaffold {
          WithBackground {
            block()
          }
        }
      }
    }
  }

  @Composable
  private fun CrystalThemeWithImageResolver(isDark: Boolean, content: @Composable () -> Unit) {
    // The resolver is provided around CrystalTheme, so themed content resolves images for the same
    // dark flag.
    CompositionLocalProvider(localImageResolver provides imageResolver(isDark)) {
      CrystalTheme(isDark) {
        content()
      }
    }
  }

  private fun imageResolver(isDark: Boolean): ImageResolver {
    return if (isDark) darkImageResolver else lightImageResolver
  }
}
