/*
 * Root Compose UI of the tray widget. Show puts a notification overlay, a highlight controller and
 * view-manager composition locals around the screens. It asks screenManager for the initial
 * screen, whose allowNavigation flag turns on history navigation and the back shortcut. Page then
 * wraps PageContent in an action context, a dialog host and shortcut handlers. PageContent reads
 * the navigator's current screen, keeps saveable state per screen and picks a view for each screen
 * type; if a view's data cannot be found, it calls navigator.back() instead. Gateway screens build
 * their content in a suspend builder run by WithLoadingScreen, which waits briefly and shows a
 * loading page if the result is late.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.actions.DirectActionShortcutBridge
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.common.rendererFor
import com.jetbrains.toolbox.ui.components.gateway.DialogHost
import com.jetbrains.toolbox.ui.components.layout.views.defaultViewContentPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.navigateBack
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView
import com.jetbrains.toolbox.ui.views.GatewayProviderLoadingPage
import com.jetbrains.toolbox.ui.views.WidgetMain
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.ui.window.withHistoryNavigation
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.decorations.recomposeHighlighter
import org.jetbrains.crystal.hotkeys.ShortcutEffect
import org.koin.core.Koin

/**
 * Root Compose shell for the tray widget.
 */
class TrayWidgetShell(
    internal val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val environmentManager: DevEnvironmentManager,
    internal val windowManager: WindowManager,
    internal val providerViewManager: ProviderViewManager,
    internal val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val toolViewManager: ToolViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
    internal val projectViewManager: ProjectViewManager,
    private val screenManager: ScreenManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    coroutineScope: CoroutineScope,
    private val koin: Koin,
) {
    /**
     * Adds a CoroutineName to the injected scope. The snackbar, window-hide and
     * settings-view-model work below all runs in this scope.
     */
    internal val coroutineScope: CoroutineScope = coroutineScope + CoroutineName("Toolbox UI")

    /**
     * Resolves the environment manager for this screen and passes it to [block]. If the environment is gone,
     * shows a snackbar and navigates back; [orElse] is used when there is no result.
     */
    @Composable
    private fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
        block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
        orElse: (@Composable () -> T)? = null,
    ): T? = devEnvironmentId?.let { id ->
        val manager = environmentViewManagerFactory.create(id) ?: run {
            // Launched as a coroutine so composition does not wait for the snackbar.
            coroutineScope.launch {
                snackbarManager.showSnackbar(snackbarManager.environmentNotAvailable(devEnvironmentId.toString()))
            }
            // Navigation back happens during composition. The labelled return makes the let yield
            // null, so the trailing elvis runs orElse when there is no manager and also when
            // devEnvironmentId is null.
            LocalNavigator.current.back()
            return@let null
        }
        // The let yields block's value. If block itself returns null, the elvis also falls through
        // to orElse.
        block(id, manager)
    } ?: orElse?.invoke()

    @Composable
    fun Show(screen: Screen?) {
        NotificationOverlayContainer(NotificationsPlacement.BelowContent, 3) {
            // Created once and remembered across recompositions. Provided below as
            // LocalHighlightController for everything inside the widget.
            val highlightController = rememberSaveable { HighlightControllerImpl(HighlightControllerInstance.Widget) }
            CompositionLocalProvider(
                LocalHighlightController provides highlightController,
                LocalProviderViewManager provides providerViewManager,
                LocalToolboxAppViewManager provides toolboxAppViewManager,
            ) {
                // The chosen screen's allowNavigation flag decides both history navigation here
                // and the back shortcut in Page.
                val initialScreen = screenManager.initialScreen(screen)
                withHistoryNavigation(enabled = initialScreen.allowNavigation) {
                    // Shows false until the settings flow emits. When showRecompositions is true,
                    // Page gets a recomposeHighlighter modifier.
                    val highlightRecompositions by settingsManager.settings
                        .map { it.showRecompositions }
                        .collectAsState(false)
                    Page(
                        initialScreen.allowNavigation,
                        if (highlightRecompositions) Modifier.recomposeHighlighter() else Modifier
                    )
                }
            }
        }
    }

    /* Wraps the screen in the action context, the dialog host and the shortcuts. */
    @Composable
    private fun Page(
        allowNavigation: Boolean,
        modifier: Modifier = Modifier
    ) {
        // Exposes allowNavigation to actions under UIDataKeys.navigationAllowed.
        WithActionContext({ this.with(UIDataKeys.navigationAllowed, allowNavigation) }) {
            DialogHost {
                // Each call asks toolboxAppViewManager for a settings view model on the shell
                // scope, then triggers onShowLogFilesClick on it.
                toolboxAppViewManager.settingsViewModel(coroutineScope).onShowLogFilesClick()
            }

            PageContent(modifier)

            // The shortcut is only installed when navigation is allowed. Without it, the back key
            // neither pops history nor hides the window.
            InstallNavigateBackShortcut(allowNavigation)

            DirectActionShortcutBridge()
        }

    }

    @Composable
    private fun InstallNavigateBackShortcut(allowNavigation: Boolean) {
        val navigator = LocalNavigator.current
        if (allowNavigation) {
            // The handler returns lastScreen: true only after it has scheduled hiding the window,
            // false when there is a previous screen.
            ShortcutEffect(navigateBack) {
                // A null previous screen means the history is empty at this point.
                val lastScreen = navigator.previousScreen.value == null
                if (lastScreen) {
                    // Nothing to go back to: leave the widget instead
                    coroutineScope.launch {
                        windowManager.hideWindow()
                    }
                }
                lastScreen
            }
        }
    }

    /**
     * Renders the current screen of the widget.
     */
    @Composable
    private fun PageContent(modifier: Modifier = Modifier) {
        val navigator = LocalNavigator.current
        val stateHolder = rememberSaveableStateHolder()
        // Collected as state, so every navigation change recomposes PageContent and re-runs the
        // when below.
        val currentScreen = navigator.current.collectAsState().value

        // Derives the remote environment id, or null for any screen that is not a
        // RemoteEnvironmentScreen.
        val currentDevEnvironmentId = navigator.current
            .mapState { (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId }
            .collectAsState().value

        // Called on every recomposition of PageContent, with null when no remote environment
        // screen is shown.
        visibilityManager.notifyEnvironmentOpened(currentDevEnvironmentId)

        // Saveable state is kept per screen
        stateHolder.SaveableStateProvider(key = currentScreen.stateRestorationKey) {
            // Remembered inside the per-screen provider. The gateway builders below get this scope
            // for their work.
            val computationScope = rememberComputationScope()

            Column(
                modifier = modifier,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    when (val screenData = currentScreen) {
                        is Screen.Main -> {
                            val tabsViewModel = toolboxAppViewManager.mainTabsViewModel { tab -> navigator.changeTab(tab) }
                            val toolsListViewModel = toolViewManager.toolsList()
                            // Only the local project list is remembered. The tabs and tools view
                            // models are requested again on each recomposition of this branch.
                            val localProjectsViewModel = remember { projectViewManager.localProjectList() }
                            WidgetMain(
                                tabsViewModel,
                                toolsListViewModel,
                                localProjectsViewModel,
                                toolboxAppViewManager.toolboxVersionUpdateDialog(),
                                toolboxAppViewManager.enterpriseLicenseLimitDialog(),
                            )
                        }

                        is Screen.RhizomeBacked -> {
                            // A missing module for the screen id sends the user back instead of
                            // rendering.
                            val module = LocalEntityRendererHelper.current.getOrNull(screenData.id)
                            if (module == null) {
                                navigator.back()
                            } else {
                                module.render()
                            }
                        }

                        is Screen.EntityScreen -> {
                            render(screenData.e)
                        }

                        is Screen.GatewayProvider -> {
                            // Collected so a new plugin version recomposes this branch with a new
                            // key.
                            val pluginVersion by screenData.pluginVersion.collectAsState()
                            val providerStaticData = providerViewManager.providerStaticData(screenData.providerId)
                            if (providerStaticData == null) {
                                navigator.back()
                            } else {
                                // The key combines provider id and plugin version, e.g. provider
                                // "p" at version "1.2" gives "p-1.2". When the version changes,
                                // the key changes, so WithLoadingScreen leaves composition and
                                // starts a fresh builder.
                                key("${screenData.providerId}-$pluginVersion") {
                                    WithLoadingScreen({
                                        GatewayProviderLoadingPage(
                                            providerStaticData.name,
                                            providerStaticData.backgroundColors,
                                            Modifier.padding(defaultViewContentPaddings)
                                        )
                                    }) {
                                        // The builder's result is whatever invoking the
                                        // GatewayProviderPageContent instance returns, and
                                        // WithLoadingScreen renders that.
                                        GatewayProviderPageContent(this@TrayWidgetShell, screenData, computationScope)()
                                    }
                                }
                            }
                        }

                        is Screen.GatewayEnvironment -> screenData.withEnvironmentManagerOrElse({ id, manager ->
                            CompositionLocalProvider(LocalRemoteEnvironmentId provides id) {
                                // Both the provider and its static data must exist; if either is
                                // missing, the screen navigates back.
                                val provider = environmentManager.findProvider(id.providerId)
                                val providerStaticData = providerViewManager.providerStaticData(id.providerId)
                                if (provider != null && providerStaticData != null) {
                                    WithLoadingScreen({
                                        GatewayEnvironmentLoadingPage(
                                            providerStaticData.name,
                                            providerStaticData.backgroundColors,
                                            Modifier.padding(defaultViewContentPaddings)
                                        )
                                    }) {
                                        pageContent(provider, id, navigator, computationScope, manager, screenData)
                                    }
                                } else {
                                    navigator.back()
                                }
                            }
                        })

                        is Screen.GatewayUiPage -> {
                            val providerStaticData = providerViewManager.providerStaticData(screenData.providerId)
                            if (providerStaticData == null) {
                                navigator.back()
                            } else {
                                WithLoadingScreen({
                                    // UI pages reuse the environment loading page, filled with the
                                    // provider's name and colours.
                                    GatewayEnvironmentLoadingPage(
                                        providerStaticData.name,
                                        providerStaticData.backgroundColors,
                                        Modifier.padding(defaultViewContentPaddings)
                                    )
                                }) {
                                    gatewayPageContent(screenData, computationScope)
                                }
                            }
                        }

                        is Screen.GatewayErrorMoreInfo -> {
                            val providerStaticData = providerViewManager.providerStaticData(screenData.providerId)
                            if (providerStaticData == null) {
                                navigator.back()
                            } else {
                                // Only the name comes from the provider's static data. The
                                // background colours, error and restart action come from the
                                // screen itself.
                                GatewayErrorMoreInfoView(
                                    providerStaticData.name,
                                    screenData.backgroundColors,
                                    screenData.error,
                                    screenData.restartAction,
                                    Modifier.padding(defaultViewContentPaddings)
                                )
                            }
                        }

                        is Screen.Subscription -> {
                            // A missing subscription view model navigates back instead of showing
                            // an empty page.
                            val viewModel = toolViewManager.getAvailableSubscriptionViewModel(screenData.subscriptionId)
                            if (viewModel == null) {
                                navigator.back()
                            } else {
                                Subscription(viewModel, modifier = Modifier.padding(defaultViewContentPaddings))
                            }
                        }

                        else -> {
                            // Any other screen type is drawn by the renderer registered in Koin
                            // for its runtime class.
                            render(screenData)
                        }
                    }
                }
            }
        }
    }

    /** Renders [data] with the renderer registered for its class */
    @Composable
    private fun render(data: Any) {
        // Looks up the renderer by the runtime KClass of data, not its static type.
        koin.rendererFor(data::class).render(data)
    }
}

/**
 * A composable which initially displays a [loadingContent], then switches to the view produced by [uiBuilderFun]. If the real view
 * is ready fast enough, it works as if [loadingContent] was never shown at all.
 */
@Composable
fun WithLoadingScreen(loadingContent: @Composable () -> Unit, uiBuilderFun: suspend () -> @Composable () -> Unit) {
    // Longest time composition is blocked waiting for the real view before the loading content is
    // shown.
    val blockingTimeout = 50.milliseconds

    val computationScope = rememberComputationScope()
    // Remembered, so the builder starts once per place in the composition. It starts again only
    // after this call leaves composition, e.g. on the key change above.
    val realViewResult = remember {
        computationScope.async {
            uiBuilderFun()
        }
    }

    val fastResult = remember {
        // Blocks the composing thread for at most the timeout. If the builder finishes in time,
        // the first frame already shows the real view. On timeout, withTimeoutOrNull gives null
        // and only the await is cancelled; the Deferred lives in computationScope and keeps
        // running.
        runBlocking {
            withTimeoutOrNull(blockingTimeout) {
                realViewResult.await()
            }
        }
    }
    // Starts with the fast result, so the loading content is skipped whenever the builder beat the
    // timeout.
    val resultState = remember { mutableStateOf<@Composable (() -> Unit)?>(fastResult) }
    // Keyed on Unit, so it runs once. It waits only when the fast path missed, then stores the
    // result, and that state change triggers a recomposition.
    LaunchedEffect(Unit) {
        if (resultState.value == null) {
            resultState.value = realViewResult.await()
        }
    }

    val result = resultState.value
    // Null means the builder has not finished yet, so the loading content is shown until the
    // effect fills the state.
    if (result == null) {
        loadingContent()
    } else {
        result.invoke()
    }
}
