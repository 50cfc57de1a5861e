/*
 * Draws the body of the main Toolbox window for the current navigation screen, with a footer
 * underneath. MainScreenBody branches on the Screen subtype: the main tool and project view,
 * renderer-backed and entity screens, Gateway provider loading pages, environment pages, error
 * details, subscriptions, and a generic fallback. Several branches first look up provider static
 * data, a renderer or a view model, and call navigator.back() when it is missing. The Gateway
 * branches pass WithLoadingScreen a loading page and a flow that awaits a plugin update or install
 * before emitting StartUpdateLoadingParameters.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfoView
import com.jetbrains.toolbox.ui.views.MainFooter
import com.jetbrains.toolbox.ui.views.WidgetMain
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.ui.views.wide.WideWindowToolsList
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.recomposeHighlighter

/**
 * Holds the four view managers passed to the constructor; every view model and piece of provider
 * data the body draws comes from one of them.
 */
class ToolboxUi(private val providerViewManager: ProviderViewManager,
                private val toolViewManager: ToolViewManager,
                private val toolboxAppViewManager: ToolboxAppViewManager,
                private val projectViewManager: ProjectViewManager) {

  @Composable
  private fun MainScreenBody(
          navigator: Navigator,
          highlightRecompositions: State<Boolean>,
          currentScreen: Screen,
  ) {
    // Remembered across recompositions; the GatewayUiPage load block launches startLoading in this
    // scope.
    val computationScope = rememberComputationScope()

    // Reading highlightRecompositions.value during composition means that toggling the setting
    // recomposes this body with or without the highlighter.
    val maybeDecorateComposition = if (highlightRecompositions.value) Modifier.recomposeHighlighter() else Modifier
    Column(
            modifier = maybeDecorateComposition,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
      // weight(1F) gives the screen content all vertical space the footer does not need, which
      // keeps MainFooter at the bottom of the outer column.
      Column(
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
              modifier = Modifier.weight(1F),
      ) {
        when (currentScreen) {
          is Screen.Main -> {
            // Wide windows show only the tools list, so the tabs view model and the version and
            // license dialogs are not requested there.
            if (LocalWideMode.current) {
              WideWindowToolsList(toolViewManager.toolsList())
            } else {
              // The callback turns a selected tab into a navigator call, for example
              // INSTALLED_TOOLS leads to showInstalledTools().
              val mainTabsViewModel = toolboxAppViewManager.mainTabsViewModel {
                when (it) {
                  Tab.INSTALLED_TOOLS -> navigator.showInstalledTools()
                  Tab.AVAILABLE_TOOLS -> navigator.showAvailableTools()
                  Tab.LOCAL_PROJECTS -> {
                    navigator.showLocalProjects()
                  }

                  Tab.LATEST_DEV_ENVIRONMENTS, Tab.LOCATIONS -> {
                    // no navigation for these tabs
                  }
                }
              }
              WidgetMain(
                      tabsViewModel = mainTabsViewModel,
                      toolsListViewModel = toolViewManager.toolsList(),
                      projectListViewModel = remember { projectViewManager.localProjectList() },
                      toolboxVersionUpdateDialogViewModel = toolboxAppViewManager.toolboxVersionUpdateDialog(),
                      enterpriseLicenseLimitDialogViewModel = toolboxAppViewManager.enterpriseLicenseLimitDialog()
              )
            }
          }

          is Screen.RhizomeBacked -> {
            val virtualDom = LocalEntityRendererHelper.current
            // A null result means no renderer is registered for this screen id, so the screen is
            // popped rather than drawn empty.
            val renderer: UiRenderModule? = virtualDom.getOrNull(currentScreen.id)
            if (renderer != null) {
              renderer.render()
            } else {
              navigator.back()
            }
          }

          is Screen.EntityScreen -> {
            render(currentScreen.e)
          }


          is Screen.GatewayProvider -> {
            // collectAsState recomposes this branch whenever the screen's pluginVersion flow emits
            // a new value.
            val pluginVersion by currentScreen.pluginVersion.collectAsState()
            val staticData = providerViewManager.providerStaticData(currentScreen.providerId)
            if (staticData == null) {
              navigator.back()
            } else {
              // a new plugin version restarts the page
              key(currentScreen.providerId.toString() + "-" + pluginVersion) {
                WithLoadingScreen(
                  content = {
                    GatewayEnvironmentLoadingPage(providerName = staticData.name, brandColor = staticData.backgroundColors)
                  },
                  loadingFlow = {
                    flow<StartUpdateLoadingParameters<Unit>> {
                      // The update must finish before anything is emitted; if await throws, the
                      // flow fails without emitting load parameters.
                      providerViewManager.updateProviderPlugin(currentScreen.providerId).await()
                      emit(
                        StartUpdateLoadingParameters(initialData = Unit,
                          load = {
                            currentScreen.screenLoadingHandler.start()
                            waitForDisposal()
                          })
                      )
                    }
                  }
                )
              }
            }
          }

          is Screen.GatewayEnvironment -> {
            // Here the environment manager's stateFlow itself is the loading flow, and each view
            // model it yields is drawn by GatewayEnvironmentPage.
            withEnvironmentManagerOrElse(currentScreen, {id, environmentPageManager ->
              WithLoadingScreen(
                loadingFlow = environmentPageManager.stateFlow,
                content = { viewModel ->
                  GatewayEnvironmentPage(viewModel)
                }
              )
            })
          }

          is Screen.GatewayUiPage -> {
            val staticData = providerViewManager.providerStaticData(currentScreen.providerId)
            if (staticData == null) {
              navigator.back()
            } else {
              WithLoadingScreen(
                content = {
                  GatewayEnvironmentLoadingPage(providerName = staticData.name, brandColor = staticData.backgroundColors)
                },
                loadingFlow = {
                  flow {
                    // A screen that reports it cannot be loaded has its loading params consumed
                    // before the plugin install starts.
                    if (!currentScreen.canBeLoaded) {
                      currentScreen.consumeLoadingParams()
                    }

                    providerViewManager.installProviderPlugin(currentScreen.providerId).await()

                    // The provider manager is registered only around the getEnvironmentContentsUi
                    // call and unregistered right after it returns or throws.
                    providerViewManager.registerProviderManager(currentScreen.providerId)
                    // The finally block unregisters the manager even when getEnvironmentContentsUi
                    // throws; that exception then leaves the flow and the emit below is skipped.
                    try {
                      providerViewManager.findProviderManager(currentScreen.providerId, include = {true})
                              .getEnvironmentContentsUi(currentScreen.cloudName, currentScreen.displayPath, currentScreen.scope, currentScreen.localiser)
                    } finally {
                      providerViewManager.unregisterProviderManager(currentScreen.providerId)
                    }

                    // The load block starts the screen's handler and launches startLoading in
                    // computationScope, so it runs alongside the block while waitForDisposal
                    // suspends.
                    emit(StartUpdateLoadingParameters(Unit) {
                      currentScreen.screenLoadingHandler.start()
                      computationScope.launch { currentScreen.startLoading() }
                      waitForDisposal()
                    })
                  }
                }
              )
            }
          }

          is Screen.GatewayErrorMoreInfo -> {
            val providerStaticData = providerViewManager.providerStaticData(currentScreen.providerId)
            if (providerStaticData == null) {
              navigator.back()
            } else {
              // Only the provider name is taken from static data; the colors, error and restart
              // action all come from the screen.
              GatewayErrorMoreInfoView(
                providerName = providerStaticData.name,
                backgroundColors = currentScreen.backgroundColors,
                error = currentScreen.error,
                restartAction = currentScreen.restartAction
              )
            }

          }

          is Screen.PatronusBuild -> LocalEntityRendererHelper.current.get("patronus-build").render(currentScreen)

          is Screen.Subscription -> {
              // A subscription id with no available view model sends the user back instead of
              // showing an empty page.
              val viewModel = toolViewManager.getAvailableSubscriptionViewModel(currentScreen.subscriptionId)
              if (viewModel == null) {
                navigator.back()
              } else {
                Subscription(viewModel)
              }

          }

          else -> View(currentScreen) {
            // Any screen type not matched above is wrapped in View and drawn by the generic
            // render.
            render(currentScreen)
          }
        }
      }
      // The footer is drawn under every screen branch, padded by one unit at the start, bottom and
      // end and not at the top.
      MainFooter(
              bodyViewModel = toolViewManager.mainFooter(),
              modifier = Modifier.padding(start = 1.unit, bottom = 1.unit, end = 1.unit)
      )
    }
  }

}
