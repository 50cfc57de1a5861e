/*
 * Registers one Koin singleton renderer per navigation screen, keyed by the Java name of that
 * screen's Screen subtype, plus one fallback renderer under a fixed string key. Each definition
 * builds its view lazily from collaborators fetched with get, so the Koin container that loads
 * this module must also declare those managers. A Screen subtype with no entry here has no
 * renderer under its own name.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.renderers.FrontendToolsCleanupRenderer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.ide.WelcomeView
import com.jetbrains.toolbox.ui.views.onboarding.JoinEnterpriseView
import com.jetbrains.toolbox.ui.views.onboarding.OnboardingView
import com.jetbrains.toolbox.ui.views.settings.AppDetailsView
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNewView
import com.jetbrains.toolbox.ui.views.tools.available.AvailableToolDetailsView
import com.jetbrains.toolbox.ui.views.tools.available.WhatsNewInAvailableToolView
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolDetailsView
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolOtherVersionsView
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNewInInstalledToolView
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin creates each single on its first request and reuses it for the container's lifetime, so a
 * view built here keeps its state across visits to the same screen.
 */
val viewModule = module {
    // The qualifier comes from Class.getName, which joins nested types with a dollar sign, so
    // Screen.EndUserAgreement becomes com.jetbrains.toolbox.ui.navigation.Screen$EndUserAgreement;
    // bind also attaches the definition to the UiRenderer type binding.
    single<UiRenderer<*>>(named(Screen.EndUserAgreement::class.java.name)) { EndUserAgreementView(get<ToolboxAppViewManager>(), get<ScreenManager>(), get<UIGlobalState>()) } bind UiRenderer::class
    // Renderers built with no arguments resolve nothing from the container, so they cannot fail on
    // a missing dependency.
    single<UiRenderer<*>>(named(Screen.FrontendToolsCleanup::class.java.name)) { FrontendToolsCleanupRenderer() } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.GatewayAboutPlugin::class.java.name)) { GatewayAboutPluginView(get<PluginViewManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.GatewayPlugins::class.java.name)) { GatewayPluginsView(get<PluginViewManager>()) } bind UiRenderer::class
    // Routing follows the Screen class in the qualifier, not the view's name: the
    // InstalledToolMeta screen is drawn by InstalledToolDetailsView.
    single<UiRenderer<*>>(named(Screen.InstalledToolMeta::class.java.name)) { InstalledToolDetailsView(get<ToolViewManager>(), get<EnvironmentViewManagerFactory>(), get<SnackbarManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.KitchenSink::class.java.name)) { KitchenSinkView(get<SnackbarManager>(), get<ToolViewManager>(), get<TrayIconManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.LeftoverIDEDirectories::class.java.name)) { LeftoverIdeDirectoriesView(get<EnvironmentViewManagerFactory>(), get<SnackbarManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.LicenseAgreement::class.java.name)) { LicenseAgreementView(get<ToolViewManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.ModalAction::class.java.name)) { ModalActionView() } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.NewAvailableTool::class.java.name)) { AvailableToolDetailsView(get<ToolViewManager>(), get<EnvironmentViewManagerFactory>(), get<SnackbarManager>()) } bind UiRenderer::class
    // Like the other tool views, this one takes ToolViewManager, EnvironmentViewManagerFactory and
    // SnackbarManager, each resolved when the view is first built.
    single<UiRenderer<*>>(named(Screen.NewToolVersions::class.java.name)) { InstalledToolOtherVersionsView(get<ToolViewManager>(), get<EnvironmentViewManagerFactory>(), get<SnackbarManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.Onboarding::class.java.name)) { OnboardingView(get<ToolboxAppViewManager>(), get<ScreenManager>(), get<UIGlobalState>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.ProposeInstall::class.java.name)) { ProposeInstallView(get<ToolViewManager>()) } bind UiRenderer::class
    // The ProposeEnterpriseConfig screen is served by JoinEnterpriseView from the onboarding
    // package.
    single<UiRenderer<*>>(named(Screen.ProposeEnterpriseConfig::class.java.name)) { JoinEnterpriseView(get<ToolboxAppViewManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.Recents::class.java.name)) { RecentsView(get<ProjectViewManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.Settings::class.java.name)) { AppDetailsView(get<ToolboxAppViewManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.TestWhatsNew::class.java.name)) { TestWhatsNewView() } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.ThirdParty::class.java.name)) { ThirdPartyView(get<ThirdPartyLibrariesViewModel>()) } bind UiRenderer::class
    // All four dependencies are resolved at first request; if any is undeclared, Koin throws then,
    // not when the module loads.
    single<UiRenderer<*>>(named(Screen.UnhandledError::class.java.name)) { UnhandledErrorView(get<AppRestartInhibitor>(), get<StorageManager>(), get<OSIntegrationManager>(), get<ExitTrigger>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.Welcome::class.java.name)) { WelcomeView(get<WelcomeScreenManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.WhatsNewInAvailableTool::class.java.name)) { WhatsNewInAvailableToolView(get<ToolViewManager>(), get<EnvironmentViewManagerFactory>(), get<SnackbarManager>()) } bind UiRenderer::class
    // WhatsNewInCurrentApp and WhatsNewInApp are separate screens with separate renderers, both
    // built with no arguments.
    single<UiRenderer<*>>(named(Screen.WhatsNewInCurrentApp::class.java.name)) { WhatsNewInCurrentAppView() } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.WhatsNewInInstalledTool::class.java.name)) { WhatsNewInInstalledToolView(get<ToolViewManager>(), get<EnvironmentViewManagerFactory>(), get<SnackbarManager>()) } bind UiRenderer::class
    single<UiRenderer<*>>(named(Screen.WhatsNewInApp::class.java.name)) { WhatsNewInLatestAppView() } bind UiRenderer::class

    // The fallback uses a plain string key that no fully qualified Screen class name can match;
    // the cast fixes its definition type to UiRenderer<*>, and it has no bind clause.
    single(named("UnresolvedRenderer")) { UnresolvedViewRenderer() as UiRenderer<*> }

}
