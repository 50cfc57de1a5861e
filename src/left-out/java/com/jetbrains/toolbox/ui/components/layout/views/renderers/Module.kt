/*
 * Registers a renderer for each navigation screen with Koin so a renderer can be looked up by the
 * screen it draws. Each definition is a singleton keyed by the Java class name of a Screen type
 * and also bound to UiRenderer<*>, so one instance serves both lookups. Constructor arguments come
 * from get(), which resolves them from the other modules loaded alongside this one. A separate
 * definition under the name UnresolvedRenderer is registered for screens that have no entry here.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.Screen
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * createdAtStart = false keeps every singleton lazy, so a renderer and its dependencies are built
 * only on first request. A missing dependency therefore surfaces only when that renderer is first
 * resolved, not at startup.
 */
val viewModule = module(createdAtStart = false) {

    // The qualifier string is the screen's class name, here the name of Screen.EndUserAgreement,
    // and callers must build the same string from the screen type to reach this instance. bind
    // adds UiRenderer<*> as a second type for the same single instance.
    single<EndUserAgreementRenderer>(qualifier = named(Screen.EndUserAgreement::class.java.name)) {
        EndUserAgreementRenderer(
            toolboxAppViewManager = get(),
            screenManager = get(),
            uiGlobalState = get()
        )
    }.bind<UiRenderer<*>>()

    // Renderers with no constructor arguments, like this one, need nothing from other modules, so
    // resolving them cannot fail on a missing dependency.
    single<FrontendToolsCleanupRenderer>(qualifier = named(Screen.FrontendToolsCleanup::class.java.name)) {
        FrontendToolsCleanupRenderer()
    }.bind<UiRenderer<*>>()

    single<GatewayAboutPluginRenderer>(qualifier = named(Screen.GatewayAboutPlugin::class.java.name)) {
        GatewayAboutPluginRenderer(pluginViewManager = get())
    }.bind<UiRenderer<*>>()

    single<GatewayPluginsRenderer>(qualifier = named(Screen.GatewayPlugins::class.java.name)) {
        GatewayPluginsRenderer(pluginViewManager = get())
    }.bind<UiRenderer<*>>()

    // This renderer and those for NewAvailableTool, NewToolVersions, WhatsNewInAvailableTool and
    // WhatsNewInInstalledTool all ask for the same three dependency types.
    single<InstalledToolMetaRenderer>(qualifier = named(Screen.InstalledToolMeta::class.java.name)) {
        InstalledToolMetaRenderer(
            toolViewManager = get(),
            environmentViewManagerFactory = get(),
            snackbarManager = get()
        )
    }.bind<UiRenderer<*>>()

    single<KitchenSinkRenderer>(qualifier = named(Screen.KitchenSink::class.java.name)) {
        KitchenSinkRenderer(
            snackbarManager = get(),
            toolViewManager = get(),
            trayIconManager = get()
        )
    }.bind<UiRenderer<*>>()

    single<LeftoverIDEDirectoriesRenderer>(qualifier = named(Screen.LeftoverIDEDirectories::class.java.name)) {
        LeftoverIDEDirectoriesRenderer(
            environmentViewManager = get(),
            snackbarManager = get()
        )
    }.bind<UiRenderer<*>>()


    single<LicenseAgreementRenderer>(qualifier = named(Screen.LicenseAgreement::class.java.name)) {
        LicenseAgreementRenderer(
            toolViewManager = get(),
        )
    }.bind<UiRenderer<*>>()

    single<ModalActionRenderer>(qualifier = named(Screen.ModalAction::class.java.name)) {
        ModalActionRenderer()
    }.bind<UiRenderer<*>>()

    // The key here is Screen.NewAvailableTool rather than a name matching the renderer class, so
    // lookups go by the screen type and not by the renderer's name.
    single<AvailableToolOverviewRenderer>(qualifier = named(Screen.NewAvailableTool::class.java.name)) {
        AvailableToolOverviewRenderer(
            toolViewManager = get(),
            environmentViewManagerFactory = get(),
            snackbarManager = get()
        )
    }.bind<UiRenderer<*>>()

    single<NewToolVersionsRenderer>(qualifier = named(Screen.NewToolVersions::class.java.name)) {
        NewToolVersionsRenderer(
            toolViewManager = get(),
            environmentViewManagerFactory = get(),
            snackbarManager = get(),
        )
    }.bind<UiRenderer<*>>()

    // Onboarding takes the same three dependencies as EndUserAgreement, including screenManager
    // and uiGlobalState.
    single<OnboardingRenderer>(qualifier = named(Screen.Onboarding::class.java.name)) {
        OnboardingRenderer(
            toolboxAppViewManager = get(),
            screenManager = get(),
            uiGlobalState = get(),
        )
    }.bind<UiRenderer<*>>()

    single<ProposeInstallRenderer>(qualifier = named(Screen.ProposeInstall::class.java.name)) {
        ProposeInstallRenderer(
            toolViewManager = get(),
        )
    }.bind<UiRenderer<*>>()

    single<ProposeEnterpriseConfigRenderer>(qualifier = named(Screen.ProposeEnterpriseConfig::class.java.name)) {
        ProposeEnterpriseConfigRenderer(
            toolboxAppViewManager = get(),
        )
    }.bind<UiRenderer<*>>()

    single<RecentsRenderer>(qualifier = named(Screen.Recents::class.java.name)) {
        RecentsRenderer(projectViewManager = get())
    }.bind<UiRenderer<*>>()

    single<ServiceOverviewRenderer>(qualifier = named(Screen.ServiceOverview::class.java.name)) {
        ServiceOverviewRenderer()
    }.bind<UiRenderer<*>>()

    single<SettingsRenderer>(qualifier = named(Screen.Settings::class.java.name)) {
        SettingsRenderer(toolboxAppViewManager = get())
    }.bind<UiRenderer<*>>()


    single<TestWhatsNewRenderer>(qualifier = named(Screen.TestWhatsNew::class.java.name)) {
        TestWhatsNewRenderer()
    }.bind<UiRenderer<*>>()

    single<ThirdPartyRenderer>(qualifier = named(Screen.ThirdParty::class.java.name)) {
        ThirdPartyRenderer()
    }.bind<UiRenderer<*>>()

    // This definition takes four collaborators, more than any other here. All four must be
    // registered in another module before this renderer is first resolved, or resolving it fails.
    single<UnhandledErrorRenderer>(qualifier = named(Screen.UnhandledError::class.java.name)) {
        UnhandledErrorRenderer(
            appRestartInhibitor = get(),
            storageManager = get(),
            osIntegrationManager = get(),
            exitTrigger = get()
        )
    }.bind<UiRenderer<*>>()

    single<WelcomeRenderer>(qualifier = named(Screen.Welcome::class.java.name)) {
        WelcomeRenderer(welcomeScreenManager = get())
    }.bind<UiRenderer<*>>()

    single<WhatsNewInAvailableToolRenderer>(qualifier = named(Screen.WhatsNewInAvailableTool::class.java.name)) {
        WhatsNewInAvailableToolRenderer(
            toolViewManager = get(),
            environmentViewManagerFactory = get(),
            snackbarManager = get(),
        )
    }.bind<UiRenderer<*>>()

    single<WhatsNewInCurrentAppRenderer>(qualifier = named(Screen.WhatsNewInCurrentApp::class.java.name)) {
        WhatsNewInCurrentAppRenderer()
    }.bind<UiRenderer<*>>()

    single<WhatsNewInInstalledToolRenderer>(qualifier = named(Screen.WhatsNewInInstalledTool::class.java.name)) {
        WhatsNewInInstalledToolRenderer(
            toolViewManager = get(),
            environmentViewManagerFactory = get(),
            snackbarManager = get(),
        )
    }.bind<UiRenderer<*>>()

    // This renderer is likewise keyed by Screen.WhatsNewInApp, even though its class is named for
    // the latest app version.
    single<WhatsNewInLatestAppRenderer>(qualifier = named(Screen.WhatsNewInApp::class.java.name)) {
        WhatsNewInLatestAppRenderer()
    }.bind<UiRenderer<*>>()

    // fallback renderer for screens without a dedicated renderer
    single<UiRenderer<*>>(qualifier = named("UnresolvedRenderer")) { UnresolvedRenderer() }
}
