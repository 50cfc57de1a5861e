/*
 * Wires the shared UI layer into Koin and resolves the renderer for a given data class.
 * `uiCommonModule` registers singletons for rendering, snackbars and windows, several eagerly
 * created workers, the UI actions with their hotkeys, and the rhizome entity types.
 * `uiCommonModuleWithImpls` adds the Compose setup and window service on top of it. `rendererFor`
 * looks up a `UiRenderer` by class name, walking up the superclass chain, and stores every answer
 * in a process-wide cache.
 */
package com.jetbrains.toolbox.ui.common

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.backspaceOrDelete
import com.jetbrains.toolbox.desktop.hotkeys.ctrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.koin.rhizomeEntity as entity
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.navigation.MainWindowNavigationInterceptor
import com.jetbrains.toolbox.platform.navigation.fallbackNavigation
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.ImageIdResolverImpl
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import com.jetbrains.toolbox.ui.manageNotificationsUi
import com.jetbrains.toolbox.ui.actions.ActionRegistration
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.actionShortcut
import com.jetbrains.toolbox.ui.actions.bottomHalfAction
import com.jetbrains.toolbox.ui.actions.centerAction
import com.jetbrains.toolbox.ui.actions.collectLogsAction
import com.jetbrains.toolbox.ui.actions.fillAction
import com.jetbrains.toolbox.ui.actions.helpPageAction
import com.jetbrains.toolbox.ui.actions.hideSectionAction
import com.jetbrains.toolbox.ui.actions.leftHalfAction
import com.jetbrains.toolbox.ui.actions.minimizeAction
import com.jetbrains.toolbox.ui.actions.navigateToGatewayPluginsAction
import com.jetbrains.toolbox.ui.actions.navigateToGatewayProviderAction
import com.jetbrains.toolbox.ui.actions.navigateToLearnAction
import com.jetbrains.toolbox.ui.actions.navigateToRecentsAction
import com.jetbrains.toolbox.ui.actions.navigateToToolsAction
import com.jetbrains.toolbox.ui.actions.navigateToWhatsNewAction
import com.jetbrains.toolbox.ui.actions.quitAppAction
import com.jetbrains.toolbox.ui.actions.reportIssueAction
import com.jetbrains.toolbox.ui.actions.rightHalfAction
import com.jetbrains.toolbox.ui.actions.showLogsAction
import com.jetbrains.toolbox.ui.actions.topHalfAction
import com.jetbrains.toolbox.ui.actions.widgetQuitAction
import com.jetbrains.toolbox.ui.actions.zoomInAction
import com.jetbrains.toolbox.ui.actions.zoomOutAction
import com.jetbrains.toolbox.ui.actions.zoomResetAction
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import com.jetbrains.toolbox.ui.rhizome.entityRenderer
import com.jetbrains.toolbox.ui.views.KitchenSinkRhizomeRenderer
import com.jetbrains.toolbox.ui.widget.dismissOnboardingOnFirstContent
import com.jetbrains.toolbox.ui.widget.manageWidgetLayout
import com.jetbrains.toolbox.ui.widget.registerWidgetSections
import com.jetbrains.toolbox.ui.widget.registry.WidgetOnboardingActionEntity
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import com.jetbrains.toolbox.ui.widget.state.WidgetSectionStateEntity
import com.jetbrains.toolbox.ui.widget.state.WidgetStateEntity
import com.jetbrains.toolbox.ui.window.AppActivateRequestEntity
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MainWindowOpeningInterceptor
import com.jetbrains.toolbox.ui.window.RestoreWindowEntity
import com.jetbrains.toolbox.ui.window.ShowAboutRequestEntity
import com.jetbrains.toolbox.ui.window.UnhandledMainWindowNavigationHandler
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.ui.window.WindowFocusRequestEntity
import com.jetbrains.toolbox.ui.window.WindowStateEntity
import com.jetbrains.toolbox.ui.window.WindowStateRequestEntity
import com.jetbrains.toolbox.ui.window.WindowTransientStateEntity

import java.util.concurrent.ConcurrentHashMap

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope

import org.koin.core.Koin
import org.koin.core.error.InstanceCreationException
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Holds the definitions that need no platform-specific implementations; `uiCommonModuleWithImpls`
 * includes it instead of repeating them.
 */
val uiCommonModule = module {
  single { EntityRendererHelper(getKoin()) }
  single { ImageIdResolverImpl(get<ImageCache>()) } bind ImageIdResolver::class
  entityRenderer<KitchenSinkRhizomeContentEntity> { KitchenSinkRhizomeRenderer() }
  
  single<SnackbarManager> {
    // Statistics are optional for the snackbar manager. A missing definition gives null through
    // `getOrNull`, and a `StatisticsManager` that fails while being built is also caught and
    // turned into null, so snackbars still work without statistics.
    val stats = try {
      getOrNull<StatisticsManager>()
    } catch (e: InstanceCreationException) {
      null
    } catch (e: IllegalStateException) {
      null
    }
    // The third dependency is resolved by the "rhizome" qualifier, so it must be registered under
    // that name elsewhere.
    SnackbarManagerImpl(get(), stats, get(named("rhizome")))
  } bind SnackbarManager::class
  
  single { ComposeWindowManager(get()) }
  single { FrontendWindowWorker(get()) }
  
  single<MainWindowNavigationInterceptor> { MainWindowOpeningInterceptor() }
  fallbackNavigation { UnhandledMainWindowNavigationHandler(get()) }
  // `createdAtStart` makes Koin build this worker eagerly when the module is started, rather than
  // waiting for the first `get`.
  single(createdAtStart = true) { CommonRhizomeWorker(get()) }
  
  worker("manageWidgetLayout") { manageWidgetLayout() }
  worker("dismissOnboardingOnFirstContent") { dismissOnboardingOnFirstContent() }
  
  // The name qualifier keeps this singleton apart from other definitions of the same return type.
  // Eager creation starts the notifications UI without any caller requesting it.
  single(named("notificationsUiWorker"), createdAtStart = true) {
    manageNotificationsUi(get<CoroutineScope>(), get<I18n>())
  }

  single(createdAtStart = true) {
    // `getAll<Action>()` collects the `Action` instances Koin can resolve at the moment this
    // singleton is built. It is created eagerly so that registration happens at startup.
    ActionRegistration(get<CoroutineScope>(), getAll<Action>())
  }

  // The element type of `getAll()` is inferred from the `DirectShortcutResolver` constructor
  // parameter.
  single { DirectShortcutResolver(getAll()) }

  worker("registerWidgetSections") {
    registerWidgetSections(getAll())
  }

  action(UIActions.quitApp) { quitAppAction(get(), get()) }
  // Each `actionShortcut` attaches a `Hotkey` to an action id that is already registered with
  // `action` just above it.
  actionShortcut(UIActions.quitApp, Hotkey(InputKey.ctrlOrMeta, InputKey.Q))
  action(UIActions.widgetQuit) { widgetQuitAction(get(), get()) }
  
  action(UIActions.zoomReset) { zoomResetAction(get()) }
  actionShortcut(UIActions.zoomReset, Hotkey(InputKey.ctrlOrMeta, InputKey.Zero))
  action(UIActions.zoomIn) { zoomInAction(get()) }
  // Zoom in has a primary chord (`ctrlOrMeta` plus Plus) and an alternate one (`ctrlOrMeta` plus
  // Equals) passed in the list, so either key triggers it.
  actionShortcut(UIActions.zoomIn, Hotkey(InputKey.ctrlOrMeta, InputKey.Plus, listOf(Hotkey(InputKey.ctrlOrMeta, InputKey.Equals))))
  action(UIActions.zoomOut) { zoomOutAction(get()) }
  actionShortcut(UIActions.zoomOut, Hotkey(InputKey.ctrlOrMeta, InputKey.Minus))
  action(UIActions.windowMinimize) { minimizeAction() }
  action(UIActions.windowFill) { fillAction() }
  action(UIActions.windowCenter) { centerAction() }
  action(UIActions.windowLeftHalf) { leftHalfAction() }
  action(UIActions.windowRightHalf) { rightHalfAction() }
  action(UIActions.windowTopHalf) { topHalfAction() }
  action(UIActions.windowBottomHalf) { bottomHalfAction() }
  action(UIActions.helpPage) { helpPageAction(get()) }
  action(UIActions.reportIssue) { reportIssueAction(get()) }
  action(UIActions.showLogs) { showLogsAction(get()) }
  action(UIActions.collectLogs) { collectLogsAction(get(), get()) }
  
  action(UIActions.sectionHide) { hideSectionAction() }
  // Hiding a section is bound to `backspaceOrDelete` with no modifier key.
  actionShortcut(UIActions.sectionHide, Hotkey(InputKey.backspaceOrDelete))
  
  action(UIActions.navigateToTools) { navigateToToolsAction() }
  action(UIActions.navigateToRecents) { navigateToRecentsAction() }
  action(UIActions.navigateToLearn) { navigateToLearnAction() }
  action(UIActions.navigateToGatewayPlugins) { navigateToGatewayPluginsAction() }
  action(UIActions.navigateToGatewayProvider) { navigateToGatewayProviderAction() }
  action(UIActions.navigateToWhatsNew) { navigateToWhatsNewAction() }
  
  entity(KitchenSinkTabEntity)
  entity(KitchenSinkRhizomeContentEntity)
  entity(MediaTypeIconEntity)
  entity(WidgetSectionStateEntity)
  entity(WidgetStateEntity)
  entity(WindowEntity)
  entity(WindowStateEntity)
  entity(WindowTransientStateEntity)
  entity(WindowFocusRequestEntity)
  entity(AppActivateRequestEntity)
  entity(ShowAboutRequestEntity)
  entity(WindowStateRequestEntity)
  entity(RestoreWindowEntity)
  entity(ActionEntity)
  entity(WidgetSectionEntity)
  entity(WidgetOnboardingActionEntity)
}

/**
 * Loading this module alone is enough, because `includes` pulls in every `uiCommonModule`
 * definition as well.
 */
val uiCommonModuleWithImpls = module {
  includes(uiCommonModule)
  
  single {
    CommonComposeSetupBase(
      get<SettingsManager>(),
      get<ThemeManager>(),
      get<I18nManager>(),
      get<EntityRendererHelper>(),
      get<ImageIdResolver>(),
      get<DirectShortcutResolver>()
    )
  }
  
  // The first six arguments are resolved by type from the constructor signature; the last one is
  // always an empty list.
  single {
    ComposeWindowsService(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      emptyList()
    )
  }
}

/**
 * This top-level map is shared by every `Koin` receiver of `rendererFor`. It is keyed by the class
 * the caller asked for, not by the class where the renderer was found.
 */
private val rendererCache = ConcurrentHashMap<KClass<out Any>, UiRenderer<Any>>()

@Suppress("UNCHECKED_CAST")
fun <D : Any> Koin.rendererFor(dataClass: KClass<out D>): UiRenderer<D> {
  // The cache stores `UiRenderer<Any>`, so a hit is cast back to the caller's type without a
  // check.
  rendererCache[dataClass]?.let { return it as UiRenderer<D> }
  
  // Example: for `B` extending `A`, the loop tries `named(B.name)`, then `named(A.name)`, then
  // `java.lang.Object`, and stops when `superclass` returns null. A renderer registered for `A`
  // therefore also serves `B`.
  var currentClass: Class<*>? = dataClass.java
  while (currentClass != null) {
    val renderer = getOrNull<UiRenderer<Any>>(named(currentClass.name))
    if (renderer != null) {
      // Caching under `dataClass` means the next call for `B` returns at once, even though the
      // renderer was found under `A`.
      rendererCache[dataClass] = renderer
      return renderer as UiRenderer<D>
    }
    
    currentClass = currentClass.superclass
  }

  // fallback
  return (getOrNull<UiRenderer<Any>>(named("UnresolvedRenderer")) ?: StubRenderer).also {
    // The fallback is cached too. After one miss, later calls for that class return it without
    // querying Koin again, so a renderer registered afterwards is not picked up.
    rendererCache[dataClass] = it
  } as UiRenderer<D>
}
