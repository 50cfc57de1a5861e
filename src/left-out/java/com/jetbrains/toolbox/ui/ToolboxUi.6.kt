/*
 * Renders the main Toolbox window's content, binds keyboard shortcuts to registered actions, and
 * shows remote environment screens behind a loading page. The managers passed to the constructor
 * are handed to composables through CompositionLocalProvider. A shortcut looks up its action by id
 * in the latest rhizome database snapshot on its first press, caches it, and runs it against the
 * current action context. An environment screen first resolves its provider and the provider's
 * static data, navigating back if either is missing, and otherwise runs a remembered suspend
 * loading action under a provider-styled loading page.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.ProviderStaticData
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut
import com.jetbrains.toolbox.ex.compose.input.KeyEventHandler
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayProviderLoadingPage
import com.jetbrains.toolbox.ui.window.withHistoryNavigation
import fleet.kernel.dbSource
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.tinylog.kotlin.Logger

class ToolboxUi(
  private val environmentManager: DevEnvironmentManager,
  private val providerViewManager: ProviderViewManager,
  internal val toolboxAppViewManager: ToolboxAppViewManager,
  private val trayIconManager: TrayIconManager,
) {
  @Composable
  private fun fullWindowContentLocals(screen: Screen) {
    // rememberSaveable keeps one main-window highlight controller across recompositions instead of
    // building a new one each time this runs.
    val highlightController = rememberSaveable { HighlightControllerImpl(HighlightControllerInstance.MainWindow) }
    CompositionLocalProvider(
      LocalWideMode provides true,
      LocalHighlightController provides highlightController,
      LocalProviderViewManager provides providerViewManager,
      LocalToolboxAppViewManager provides toolboxAppViewManager,
      LocalTrayIconManager provides trayIconManager
    ) {
      // Whether history navigation is allowed follows the flag of the screen being shown.
      withHistoryNavigation(allowNavigation = screen.allowNavigation) {
        fullWindowContentBody(screen)
      }
    }
  }

  private fun partialInternalSettings(self: SelfSettings): PartialInternalSettings {
    // Only the enabled flag and the gateway setting of the internal settings are carried over.
    return PartialInternalSettings(self.internal.enabled, self.internal.gateway)
  }

  private fun addShortcut(keyEventHandler: KeyEventHandler, hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Boolean) {
    keyEventHandler.addShortcut(
      Shortcut(
        hotkey = hotkey,
        onPreviewEvent = onPreviewEvent,
        action = action
      )
    )
  }

  /**
   * The action is always passed to ActionPerformer whatever state it presents; the Boolean
   * returned tells the shortcut whether the action was enabled.
   */
  private fun performAction(
    actionContextState: State<ActionContext>,
    actionScopeState: State<CoroutineScope>,
    action: Action,
  ): Boolean {
    // State values are read when the key is pressed, so the context and scope in use are the
    // current ones, not those from registration.
    val actionContext = actionContextState.value
    val itemState = action.present(actionContext)
    ActionPerformer.perform(itemState, actionScopeState.value, actionContext)
    return itemState is ActionPerform.Enabled
  }

  private fun registerActionShortcut(
    rhizomeContext: CoroutineContext,
    actionContextState: State<ActionContext>,
    actionScopeState: State<CoroutineScope>,
    keyEventHandler: KeyEventHandler,
    hotkey: Hotkey,
    onPreviewEvent: Boolean = false,
    actionId: String,
  ) {
    // The action is looked up on first use and kept for later presses
    var cachedAction: Action? = null
    // Makes the missing-action warning appear at most once per registered shortcut rather than on
    // every press.
    var hasLoggedMissingAction = false

    addShortcut(keyEventHandler, hotkey, onPreviewEvent) {
      val action = cachedAction ?: run {
        // The lookup runs against the latest database snapshot at the moment of the press.
        val registeredAction = asOf(rhizomeContext.dbSource.latest) {
          ActionEntity.byId(actionId)?.action
        }
        if (registeredAction == null) {
          if (!hasLoggedMissingAction) {
            Logger.warn("Action '$actionId' is not registered")
            hasLoggedMissingAction = true
          }
          // The cache stays null here, so the next press looks the id up again and can succeed
          // once the action is registered.
          return@addShortcut false
        }
        // After the first successful lookup, later presses reuse this action and never query the
        // database again.
        cachedAction = registeredAction
        registeredAction
      }

      performAction(actionContextState, actionScopeState, action)
    }
  }

  private fun changeTab(navigator: Navigator, tab: Tab) {
    navigator.changeTab(tab)
  }

  private fun partialInternalSettingsValue(state: State<PartialInternalSettings>): PartialInternalSettings {
    return state.value
  }

  private fun pluginVersion(state: State<BuildNumber>): BuildNumber {
    return state.value
  }

  private fun remoteEnvironmentId(screen: Screen): DevEnvironmentId? {
    // Yields null for any screen that is not a RemoteEnvironmentScreen.
    return (screen as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId
  }

  @Composable
  private fun providerLoadingPage(staticData: ProviderStaticData) {
    GatewayProviderLoadingPage(
      gatewayName = staticData.name,
      gradientColors = staticData.backgroundColors
    )
  }

  @Composable
  private fun environmentScreen(
    navigator: Navigator,
    computationScope: CoroutineScope,
    currentScreen: Screen,
    id: DevEnvironmentId,
    manager: EnvironmentViewManager
  ) {
    CompositionLocalProvider(LocalRemoteEnvironmentId provides id) {
      val provider = with(DevEnvironmentManagerExtensions) { environmentManager.findProvider(id.providerId) }
      val providerStaticData = providerViewManager.providerStaticData(id.providerId)

      // With no provider or no static data there is nothing to load, so the screen is left and
      // nothing is rendered.
      if (provider == null || providerStaticData == null) {
        navigator.back()
        return@CompositionLocalProvider
      }

      // The suspend lambda is rebuilt only when one of these keys changes, so WithLoadingScreen
      // receives the same action across ordinary recompositions.
      val loadingScreenAction = remember(
        this,
        computationScope,
        id,
        manager,
        currentScreen,
        provider,
        navigator
      ) {
        suspend { loadingScreenAction(provider, id, navigator, computationScope, manager, currentScreen) }
      }

      WithLoadingScreen(
        { GatewayEnvironmentLoadingPage(providerStaticData.name, providerStaticData.backgroundColors) },
        loadingScreenAction
      )
    }
  }
}
