/*
 * Connects the main window's Compose UI to the app-level managers and keeps the window in step
 * with the global UI state. Two coroutines started at construction listen to UIGlobalState. One
 * opens the window on a modal screen and goes back to the main screen when the state returns to
 * Normal. The other turns UI events into navigations in a shown window, or in the main window when
 * none is shown. Show provides the window-wide locals and composes either the full layout (header,
 * sidebar, page) or a bare page. PageContent picks what to draw from the navigator's current
 * Screen and navigates back when that screen's data cannot be resolved.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.gateway.utils.toDevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.common.rendererFor
import com.jetbrains.toolbox.ui.mainwindow.MainWindowHeader
import com.jetbrains.toolbox.ui.mainwindow.MainWindowPage
import com.jetbrains.toolbox.ui.mainwindow.MainWindowScaffold
import com.jetbrains.toolbox.ui.mainwindow.MainWindowSidebar
import com.jetbrains.toolbox.ui.mainwindow.SidebarModeSpec
import com.jetbrains.toolbox.ui.mainwindow.mainWindowPagePadding
import com.jetbrains.toolbox.ui.mainwindow.mainWindowSidebarPadding
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayProviderLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.ui.views.wide.WideWindowToolsList
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.ui.window.rememberMainWindowSidebarState
import com.jetbrains.toolbox.ui.window.withHistoryNavigation
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.decorations.recomposeHighlighter
import org.koin.core.Koin

/**
 * Composition root for the main-window UI.
 *
 * [Show] installs the window-wide composition locals and delegates the
 * main-window layout to [Layout] and [Page]; the routed screen content
 * is rendered by [PageContent].
 *
 * Owns the [coroutineScope] (named "Main Window UI") and the app-level
 * dependencies used by the composables. Helper methods
 * ([withEnvironmentManagerOrElse], [render]) live here too.
 */
class MainWindowShell(
    internal val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManager,
    private val environmentManager: DevEnvironmentManager,
    internal val providerViewManager: ProviderViewManager,
    internal val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val toolViewManager: ToolViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
    internal val projectViewManager: ProjectViewManager,
    private val screenManager: ScreenManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    coroutineScope: CoroutineScope,
    private val koin: Koin,
    private val trayIconManager: TrayIconManager,
) {
    /**
     * Coroutine scope of the main window UI.
     */
    internal val coroutineScope = coroutineScope + CoroutineName("Main Window UI")

    /**
     * Both collectors run in the shell's coroutine scope and fetch their dependencies from koin
     * inside the coroutine, not at construction.
     */
    init {
        // The window follows the global modal state: a modal state (a join link, a proposed install, a licence
        // agreement) opens the window on its page, and the return to Normal takes that page away.
        this.coroutineScope.launch {
            // previous keeps the last state seen, and the first emission is only recorded, so the
            // state present at start opens nothing. For emissions Normal, X, Normal: the first is
            // stored, X opens the window on toScreen(X), and the last Normal resets the blocking
            // screen and replaces toScreen(X) if it is still current.
            var previous: UIModalState? = null
            koin.get<UIGlobalState>().state.collect { state ->
                val before = previous.also { previous = state } ?: return@collect
                // The window manager is looked up on each emission, not once when the coroutine
                // starts.
                val mainWindowManager = koin.get<MainWindowManager>()
                if (state is UIModalState.Normal) {
                    // If the manager has no navigator, the return to Normal changes nothing.
                    mainWindowManager.navigator?.let { navigator ->
                        screenManager.resetBlockingScreen(navigator)
                        // A window opened on the modal page has nothing to go back to: the main page takes its place.
                        if (navigator.current.value == screenManager.toScreen(before)) navigator.replace(screenManager.toScreen(state))
                    }
                } else {
                    // Every state other than Normal opens the main window on the screen that
                    // screenManager maps it to; the suppression covers only this deprecated call.
                    @Suppress("DEPRECATION")
                    mainWindowManager.showMainWindow(screenManager.toScreen(state))
                }
            }
        }
        // The UI events that open a page (a provider's or an environment's page, a plugin's page such as its settings,
        // the settings of the program or of an environment) open it in the window that is shown, or in the main window
        // when none is; a plugin's page that the plugin hides leaves the windows that show it.
        this.coroutineScope.launch {
            // The pool holds the navigable windows that page-opening events are sent to.
            val windows = koin.get<NavigableWindowsPool>()
            // Each event maps to one Screen; events not listed here are ignored, and hiding a page
            // returns early because it only pops screens.
            koin.get<UIGlobalState>().events.collect { event ->
                val screen = when (event) {
                    is UIEvent.GatewayShowProvider -> Screen.GatewayProvider(DevEnvironmentProviderId(event.providerId), event.expandNewEnvForm)
                    is UIEvent.GatewayShowEnvironment -> Screen.GatewayEnvironment(DevEnvironmentId(DevEnvironmentProviderId(event.providerId), event.environmentId))
                    is UIEvent.GatewayShowPage -> Screen.GatewayUiPage(DevEnvironmentProviderId(event.providerId.id), GatewayUiPageViewModel(event.page, koin.get<I18n>()))
                    is UIEvent.OpenSettings -> event.devEnvironmentId?.let { Screen.GatewayEnvironment(it.toDevEnvironmentId(), GatewayEnvironmentTab.Settings) } ?: Screen.Settings()
                    is UIEvent.GatewayHidePage -> {
                        // Each window checks its own current screen, and the form is compared by
                        // identity (===), so only windows showing that exact form object go back.
                        windows.performOnAll { if ((current.value as? Screen.GatewayUiPage)?.pageModel?.pageWrapper?.form === event.page) back() }
                        return@collect
                    }
                    else -> return@collect
                }
                // The first shown window navigates to the screen; when no window is shown, opening
                // the main window runs in its own child coroutine so the collector can take the
                // next event without waiting.
                @Suppress("DEPRECATION")
                windows.performOnFirstShown { it.navigate(screen) }.orElse { launch { koin.get<MainWindowManager>().showMainWindow(screen) } }
            }
        }
    }

    /**
     * Shows the main window inside the notification overlay, providing the
     * window-wide composition locals.
     */
    @Composable
    fun Show() {
        // Everything in the window is drawn inside the notification overlay, which is placed over
        // the content.
        NotificationOverlayContainer(NotificationsPlacement.OverContent, 6) {
            // Fails with IllegalArgumentException when no MainWindowManager is provided higher in
            // the composition.
            val mainWindowManager = requireNotNull(localMainWindowManager.current)
            val overlayHost = mainWindowManager.highlightController

            // These locals apply to all of the window's content below, which always runs in wide
            // mode.
            CompositionLocalProvider(
                localWideMode provides true,
                LocalHighlightController provides overlayHost,
                localProviderViewManager provides providerViewManager,
                localToolboxAppViewManager provides toolboxAppViewManager,
                localTrayIconManager provides trayIconManager
            ) {
                val navigator = localNavigator.current
                val navigationState = navigator.current.collectAsState()
                // Recomposition highlighting follows the showRecompositions setting; the value is
                // false until the settings flow first emits.
                val debugFlag = settingsManager.settings.map { it.showRecompositions }.collectAsState(false)
                val debugRecompositions = debugFlag.value
                val mainWindowModifier = if (debugRecompositions) Modifier.recomposeHighlighter() else Modifier

                // Screens that allow navigation get the header, the sidebar and history
                // navigation; other screens get only the padded page, with navigation disabled.
                if (navigationState.value.allowNavigation) withHistoryNavigation {
                    Layout(navigationState.value, mainWindowModifier)
                } else {
                    Page(allowNavigation = false, mainWindowModifier.padding(mainWindowPagePadding))
                }
            }
        }
    }

    /**
     * Renders the main-window layout for the given [screen]: header,
     * sidebar and page inside [MainWindowScaffold].
     */
    @Composable
    private fun Layout(screen: Screen, modifier: Modifier = Modifier) {
        // The sidebar state is remembered and receives the statistics manager, which the toggle
        // below also uses for logging.
        val sidebarState = rememberMainWindowSidebarState(statisticsManager)
        // The header's toggle logs the sidebar-toggle counter first and then flips the sidebar
        // state.
        MainWindowScaffold(
            sidebar = sidebarState,
            header = {
                val onToggleSidebar = {
                    statisticsManager.logger.log(Fus.Counters.UI.mainSidebarToggleButtonClick)
                    sidebarState.onToggle()
                }
                MainWindowHeader(
                    screenManager = screenManager,
                    onToggleSidebar = onToggleSidebar
                )
            },
            modifier = modifier,
            sidebarContent = {
                Sidebar(
                    modeSpec = sidebarState.modeSpec,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(mainWindowSidebarPadding)
                )
            },
            pageContent = {
                Page(
                    allowNavigation = screen.allowNavigation,
                    modifier = Modifier.padding(mainWindowPagePadding)
                )
            }
        )
    }

    /**
     * Renders the sidebar with the providers list, self-update and main
     * menu view models via [com.jetbrains.toolbox.ui.mainwindow.MainWindowSidebar].
     */
    @Composable
    private fun Sidebar(
        modeSpec: SidebarModeSpec,
        modifier: Modifier = Modifier
    ) {
        // remember has no keys, so these three view models are created once when Sidebar enters
        // the composition and are kept across recompositions.
        val providersViewModel = remember { providerViewManager.providersListView() }
        val selfUpdateViewModel = remember { toolboxAppViewManager.selfUpdateViewModel() }
        val mainMenuViewModel = remember { toolboxAppViewManager.mainMenuViewModel() }
        MainWindowSidebar(
            listViewModel = providersViewModel,
            selfUpdateViewModel = selfUpdateViewModel,
            mainMenuViewModel = mainMenuViewModel,
            modeSpec = modeSpec,
            modifier = modifier
        )
    }

    /**
     * Renders the page shell with the "Show log files" action and
     * delegates the routed screen rendering to [PageContent].
     */
    @Composable
    private fun Page(
        allowNavigation: Boolean,
        modifier: Modifier = Modifier
    ) {
        // A settings view model is built with the shell's coroutine scope on each click, only to
        // run its show-log-files action.
        val onShowLogFiles = {
            toolboxAppViewManager
                .settingsViewModel(coroutineScope)
                .onShowLogFilesClick()
        }
        // The modifier passed in pads the routed content in PageContent, not the MainWindowPage
        // frame.
        MainWindowPage(
            allowNavigation = allowNavigation,
            onShowLogFiles = onShowLogFiles
        ) {
            PageContent(modifier = modifier)
        }
    }

    /**
     * Renders the navigator's current [Screen] and reports the opened
     * remote environment (if any) to the visibility manager.
     *
     * Screens whose backing data can't be resolved navigate back.
     */
    @Composable
    private fun PageContent(modifier: Modifier = Modifier) {
        val navigator = localNavigator.current
        // The holder keeps saveable state for each screen key separately, so state can survive
        // navigating away and back.
        val saveableStateHolder = rememberSaveableStateHolder()

        // The current screen is read directly, while the environment id comes from a derived state
        // that is null for any screen that is not a RemoteEnvironmentScreen.
        val currentScreen = navigator.current.collectAsState().value
        val currentEnvironmentId =
            navigator.current.mapState { (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId }
                .collectAsState().value

        // The visibility manager is notified on every recomposition of PageContent, and with null
        // when no remote environment screen is shown.
        visibilityManager.notifyEnvironmentOpened(currentEnvironmentId)

        // Content is keyed by stateRestorationKey, so two screens with equal keys share saved
        // state, and returning to a key restores what was saved under it.
        saveableStateHolder.SaveableStateProvider(currentScreen.stateRestorationKey) {
            // The computation scope is created inside the saveable provider, so it belongs to the
            // current screen key and is handed to the loaders below.
            val computationScope = rememberComputationScope()

            Column(modifier = modifier) {
                // The inner column takes weight 1f, which makes it fill the height left over in
                // the outer column.
                Column(modifier = Modifier.weight(1f)) {
                    when (currentScreen) {
                        is Screen.Main -> WideWindowToolsList(toolViewManager.toolsList())
                        is Screen.RhizomeBacked -> {
                            // The screen id is looked up in the entity renderer helper from the
                            // composition; if no route exists, the window navigates back instead
                            // of drawing anything.
                            val route = localEntityRendererHelper.current.getOrNull(
                                currentScreen.id
                            )
                            if (route == null) navigator.back() else route.render()
                        }
                        is Screen.EntityScreen -> render(currentScreen.e)
                        is Screen.GatewayProvider -> {
                            // The plugin version is collected so that a change reaches the key
                            // below.
                            val pluginVersion =
                                currentScreen.pluginVersion.collectAsState().value
                            // Without static data for the provider there is no name or colours for
                            // the loading page, so the window navigates back.
                            val provider = providerViewManager.providerStaticData(
                                currentScreen.providerId
                            )
                            if (provider == null) navigator.back() else {
                                // The key joins provider id and plugin version, so a change such
                                // as "p-1" to "p-2" throws away this subtree and runs the provider
                                // loader again.
                                key("${currentScreen.providerId}-$pluginVersion") {
                                    // The loading page, with the provider's name and colours,
                                    // shows until gatewayProviderLoader produces the UI.
                                    WithLoadingScreen(
                                        loadingContent = { GatewayProviderLoadingPage(provider.name, provider.backgroundColors) },
                                        uiBuilderFun = {
                                            gatewayProviderLoader(
                                                currentScreen,
                                                computationScope
                                            )
                                        }
                                    )
                                }
                            }
                        }

                        is Screen.GatewayEnvironment -> currentScreen.withEnvironmentManagerOrElse { environmentId, manager ->
                            CompositionLocalProvider(localRemoteEnvironmentId provides environmentId) {
                                // Both the provider from the environment manager and its static
                                // data are required; if either is missing, the window navigates
                                // back.
                                val provider = environmentManager.findProvider(
                                    environmentId.providerId
                                )
                                val providerData =
                                    providerViewManager.providerStaticData(environmentId.providerId)
                                if (provider != null && providerData != null) {
                                    // No orElse is passed here, so a screen without an environment
                                    // id draws nothing for this branch.
                                    WithLoadingScreen(
                                        loadingContent = {
                                            GatewayEnvironmentLoadingPage(
                                                providerData.name,
                                                providerData.backgroundColors
                                            )
                                        },
                                        uiBuilderFun = {
                                            environmentLoader(
                                                computationScope,
                                                environmentId,
                                                manager,
                                                currentScreen,
                                                provider,
                                                navigator
                                            )
                                        }
                                    )
                                } else navigator.back()
                            }
                        }

                        is Screen.GatewayUiPage -> {
                            // A UI page reuses the environment loading page with the provider's
                            // name and colours while gatewayUiPageLoader runs.
                            val providerData = providerViewManager.providerStaticData(
                                currentScreen.providerId
                            )
                            // As with the other provider screens, missing static data sends the
                            // window back instead of drawing the page.
                            if (providerData == null) navigator.back() else WithLoadingScreen(
                                loadingContent = {
                                    GatewayEnvironmentLoadingPage(
                                        providerData.name,
                                        providerData.backgroundColors
                                    )
                                },
                                uiBuilderFun = {
                                    gatewayUiPageLoader(
                                        computationScope,
                                        currentScreen
                                    )
                                }
                            )
                        }

                        is Screen.GatewayErrorMoreInfo -> {
                            // Only the provider's name comes from static data; the colours, error
                            // and restart action are carried by the screen itself.
                            val provider =
                                providerViewManager.providerStaticData(currentScreen.providerId)

                            if (provider == null) navigator.back() else {
                                // The provider name is drawn together with the colours, error and
                                // restart action carried by the screen.
                                GatewayErrorMoreInfoView(
                                    provider.name,
                                    currentScreen.backgroundColors,
                                    currentScreen.error,
                                    currentScreen.restartAction,
                                )
                            }
                        }

                        is Screen.Subscription -> {
                            // An id with no available subscription view model navigates back;
                            // otherwise the subscription page is drawn from it.
                            val vm = toolViewManager.getAvailableSubscriptionViewModel(
                                currentScreen.subscriptionId
                            )
                            if (vm == null)
                                // This back navigation also runs on every recomposition while the
                                // lookup keeps returning null.
                                navigator.back()
                            else
                                Subscription(vm)
                        }

                        else -> render(currentScreen)
                    }
                }
            }
        }
    }

    /**
     * Renders [data] with the wide renderer registered in [koin] for its class.
     */
    @Composable
    private fun render(data: Any) = koin.rendererFor(data::class).renderWide(data)

    /**
     * Resolves the environment view manager for this screen's environment
     * and runs [block] with it.
     *
     * If the screen has no environment id, or no view manager exists for it,
     * [orElse] is invoked instead (or `null` is returned when no fallback is
     * supplied). A missing view manager also shows an "environment not
     * available" snackbar and navigates back.
     *
     * @param block Content rendered when both environment id and view manager are available.
     * @param orElse Optional fallback used when [block] cannot run.
     */
    @Composable
    private fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
        orElse: (@Composable () -> T)? = null,
        block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
    ): T? = devEnvironmentId?.let { envId ->
        val envManager = environmentViewManagerFactory.create(envId)
        // When the factory returns no manager, the block is skipped and the let yields null. The
        // elvis then also calls orElse if one was given, and the same happens when the block
        // itself returns null.
        if (envManager == null) {
            // The snackbar runs in the shell's scope, not a composition scope, so leaving the
            // screen does not cancel it.
            coroutineScope.launch {
                // The snackbar text is built from the id's toString form.
                snackbarManager.showSnackbar(snackbarManager.environmentNotAvailable(devEnvironmentId.toString()))
            }
            // The navigator comes from the composition local, which means this fallback can only
            // run during composition.
            val navigator = localNavigator.current
            navigator.back()
            null
        } else block(envId, envManager)
    } ?: orElse?.invoke()
}
