/*
 * Declares the Koin dependency graph for the desktop UI: window services, the tray widget,
 * navigation handlers, background workers, entity types, actions with their shortcuts, and a
 * station service handler. Koin resolves definitions lazily by type and qualifier when they are
 * first requested, so their order inside the block does not matter. The exception is entries
 * marked createdAtStart: these are built as soon as Koin starts and pull their whole dependency
 * chain with them. Several singletons are registered under more than one type, so each of those
 * types reaches the same instance. A few definitions exist only on Windows or Linux, which is
 * decided once when the module is built.
 */
package com.jetbrains.toolbox.ui

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.services.ProductInstallService
import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.ctrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.linux.bindGlobalHotkeysToX11
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.daemon.diagnostics.PersistentDaemonFailureReporter
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.navigation.navigation
import com.jetbrains.toolbox.platform.navigation.navigationModule
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.troubleshooting.DaemonFailureReportService
import com.jetbrains.toolbox.tools.troubleshooting.DiagnosticDataService
import com.jetbrains.toolbox.tools.troubleshooting.ProblemInfoService
import com.jetbrains.toolbox.tools.troubleshooting.ToolsOperationsService
import com.jetbrains.toolbox.tools.troubleshooting.YoutrackReportService
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.actionShortcut
import com.jetbrains.toolbox.ui.actions.checkForUpdatesAction
import com.jetbrains.toolbox.ui.actions.navigateToKitchenSinkAction
import com.jetbrains.toolbox.ui.actions.navigateToSettingsAction
import com.jetbrains.toolbox.ui.common.uiCommonModule
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponents
import com.jetbrains.toolbox.ui.daemon.DaemonFailureNotificationEntity
import com.jetbrains.toolbox.ui.daemon.daemonFailureNotificationWorker
import com.jetbrains.toolbox.ui.freezedetect.FreezeDetectorNotifier
import com.jetbrains.toolbox.ui.koin.renderer
import com.jetbrains.toolbox.ui.layout.TrayContextMenuItemEntity
import com.jetbrains.toolbox.ui.navigation.DefaultMainWindowNavigationHandler
import com.jetbrains.toolbox.ui.navigation.DefaultScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.EmptyNavigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.ScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.SettingsNavigationHandler
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.sidebar.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarItemEntity
import com.jetbrains.toolbox.ui.telemetry.UiStatisticsSubmitterWorker
import com.jetbrains.toolbox.ui.views.authNotificationsWorker
import com.jetbrains.toolbox.ui.views.eulaNotificationsWorker
import com.jetbrains.toolbox.ui.views.viewModule
import com.jetbrains.toolbox.ui.window.AppActivationWorker
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MacMenuBar
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.MainWindowManagerImpl
import com.jetbrains.toolbox.ui.window.PopupWindowsImpl
import com.jetbrains.toolbox.ui.window.ShowAboutWorker
import com.jetbrains.toolbox.ui.window.TestWindowsProviderImpl
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.ui.window.TrayWidgetPreloader
import com.jetbrains.toolbox.ui.window.WindowManagerImpl
import com.jetbrains.toolbox.ui.window.WindowShowRequestEntity
import com.jetbrains.toolbox.ui.window.WindowStateManager
import com.jetbrains.toolbox.ui.window.actionMenu.toggleSidebarAction
import com.jetbrains.toolbox.ui.window.widgetOpenFullAppAction
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val uiModule  = module {
    // Included modules contribute their definitions whenever this module is loaded, so their types
    // can be resolved by the get calls below.
    includes(uiCommonModule)

    includes(viewModule)
    includes(navigationModule)

    single<NotificationManagerImpl> {
        // The coroutine context is looked up by the "rhizome" qualifier, which keeps it separate
        // from any unqualified CoroutineContext. The bind lets callers that ask for
        // NotificationManager receive this same instance.
        NotificationManagerImpl(get<I18nManager>().state, get(), get<CoroutineContext>(named("rhizome")))
    } bind NotificationManager::class

    single(createdAtStart = true) {
        // Because of createdAtStart, App is constructed at Koin startup even if nothing ever
        // requests it, so its SettingsManager and CoroutineScope are created at that point too.
        App(get<SettingsManager>(), get<CoroutineScope>())
    }

    single<CommonComposeSetup> {
        // Every dependency is requested by its explicit type, so each argument's position must
        // match the constructor order. The binds clause below makes get<CommonComposeSetupBase>()
        // and get<CommonComposeSetup>() return this one instance. That is the instance
        // ComposeWindowsService and TrayWidgetPreloader receive.
        CommonComposeSetup(
            get<ThemeManager>(),
            get<ApplicationsRefresher>(),
            get<AccountManager>(),
            get<OSIntegrationManager>(),
            get<UrlHandler>(),
            get<WindowManager>(),
            get<DialogManagerImpl>(),
            get<NotificationManagerImpl>(),
            get<SettingsManager>(),
            get<StorageManager>(),
            get<DownloadManager>(),
            get<StatisticsManager>(),
            get<EnterpriseConfigManager>(),
            get<EnterpriseToolboxSettingsProvider>(),
            get<ShellLaunchersDirectoryManager>(),
            get<ShellLauncherNameValidator>(),
            get<I18nManager>(),
            get<ExitTrigger>(),
            get<EntityRendererHelper>(),
            get<ImageIdResolver>(),
            get<AppLifecycleTracker>(),
            get<DirectShortcutResolver>(),
        )
    } binds arrayOf(
        CommonComposeSetupBase::class,
        CommonComposeSetup::class
    )

    single<ComposeWindowsService> {
        // The list holds Compose CompositionLocal pairs that ComposeWindowsService receives.
        // LocalNavigator is given EmptyNavigator, while LocalMainWindowManager is given the
        // MainWindowManager singleton. The nativeMenuBar lambda resolves I18n and SettingsManager
        // only when the lambda itself runs, not when the service is built.
        ComposeWindowsService(
            get<ComposeWindowManager>(),
            get<CommonComposeSetupBase>(),
            get<RhizomeComposeContextProvider>(),
            get<ExitTrigger>(),
            get<SettingsManager>(),
            get<CoroutineScope>(),
            listOf(
                LocalMainWindowManager provides get<MainWindowManager>(),
                LocalNavigator provides EmptyNavigator,
            ),
            nativeMenuBar = {
                this.MacMenuBar(get<I18n>(), get<SettingsManager>())
            }
        )
    }

    // The result type is Unit, so the value stored has no use; what matters is that createdAtStart
    // calls authNotificationsWorker once at startup. The names keep the two Unit singletons here
    // from sharing the same type and qualifier.
    single<Unit>(named("authNotificationsWorker"), createdAtStart = true) {
        authNotificationsWorker(get(), get(), get(), get(), get())
    }

    single<Unit>(named("eulaNotificationsWorker"), createdAtStart = true) {
        eulaNotificationsWorker(get(), get(), get())
    }

    // Entity types are registered under the type of their companion
    single<EntityType<*>>(TypeQualifier(DaemonFailureNotificationEntity.Companion::class)) {
        // The class name used as a value refers to its companion object. Every entity definition
        // in this module therefore has the same primary type, EntityType<*>, and only the
        // TypeQualifier tells them apart.
        DaemonFailureNotificationEntity
    }

    worker("daemonFailureNotifierWorker") {
        // Dependencies here are fetched through koinScope inside the worker block rather than
        // through plain get calls.
        daemonFailureNotificationWorker(
            koinScope.get<CoroutineScope>(),
            koinScope.get<UrlHandler>(),
            koinScope.get<PersistentDaemonFailureReporter>(),
            koinScope.get<DaemonFailureReportService>(),
            koinScope.get<SettingsManager>(),
        )
    }



    single<MainWindowManager>(createdAtStart = true) {
        // Being createdAtStart, this forces MainWindowShell to be built at startup.
        // MainWindowShell in turn needs the TrayIconManager declared inside the try block near the
        // end of the module.
        MainWindowManagerImpl(
            get<MainWindowShell>(),
            get<ComposeWindowManager>(),
            get(),
            get(),
            get(),
        )
    }

    single<TrayWidgetShell> {
        // getKoin() passes the container itself, so TrayWidgetShell can resolve further
        // definitions on its own later on.
        TrayWidgetShell(
            get<OSIntegrationManager>(),
            get<SnackbarManager>(),
            get<SettingsManager>(),
            get<DevEnvironmentManager>(),
            get<WindowManager>(),
            get<ProviderViewManager>(),
            get<EnvironmentViewManagerFactory>(),
            get<ToolViewManager>(),
            get<ToolboxAppViewManager>(),
            get<ProjectViewManager>(),
            get<ScreenManager>(),
            get<EnvironmentVisibilityManager>(),
            get<CoroutineScope>(),
            getKoin()
        )
    }

    single<MainWindowShell> {
        // This takes the same scope, managers and container as TrayWidgetShell, plus
        // StatisticsManager and TrayIconManager. It drops the WindowManager that TrayWidgetShell
        // receives.
        MainWindowShell(
            get<OSIntegrationManager>(),
            get<SnackbarManager>(),
            get<SettingsManager>(),
            get<StatisticsManager>(),
            get<DevEnvironmentManager>(),
            get<ProviderViewManager>(),
            get<EnvironmentViewManagerFactory>(),
            get<ToolViewManager>(),
            get<ToolboxAppViewManager>(),
            get<ProjectViewManager>(),
            get<ScreenManager>(),
            get<EnvironmentVisibilityManager>(),
            get<CoroutineScope>(),
            getKoin(),
            get<TrayIconManager>()
        )
    }

    single<PopupWindows> {
        PopupWindowsImpl(get<ComposeWindowManager>(), get<WelcomeScreenManager>())
    }

    single<TestWindowsProvider> {
        TestWindowsProviderImpl(get())
    }

    single<ScreenManager> {
        // getAll() gathers every instance registered for the type of that parameter across all
        // loaded modules. An empty list results if no module contributes one.
        ScreenManager(get(), get(), get(), getAll())
    }

    single<NavigationStackStorage> { NavigationStackStorage(get(), get()) }

    single<ScreenSerializer> { ScreenSerializer() }

    single<NavigatorFactory> { NavigatorFactory(get(), get(), get(), get()) }

    // Each route name listed here is handed to navigation together with the same main-window
    // handler factory. The handler is given the MainWindowManager singleton and the application
    // CoroutineScope.
    navigation("tools", "recents", "jba", "whats-new", "plugins", "providers") {
        DefaultMainWindowNavigationHandler(get<MainWindowManager>(), get<CoroutineScope>())
    }
    // Settings use a separate navigation handler
    navigation("settings") {
        SettingsNavigationHandler(get<MainWindowManager>(), get<CoroutineScope>())
    }

    single<FreezeDetectorNotifier> {
        FreezeDetectorNotifier(
            get(),
            get<ComposeWindowManager>(),
            get<OSIntegrationManager>(),
            get<ProblemInfoService>(),
            get<DiagnosticDataService>(),
            get<YoutrackReportService>(),
            get<ToolsOperationsService>(),
            get<TrayWidget>()
        )
    }

    single<FrontendWindowEmbeddedWorker>(createdAtStart = true) {
        // inject() hands over a Lazy, so that dependency is resolved on first access rather than
        // during this eager construction.
        FrontendWindowEmbeddedWorker(
            get<SettingsManager>(),
            inject(),
            get<CoroutineScope>()
        )
    }

    single<NavigableWindowsPool> {
        // Building the pool forces both the tray widget and the main window manager to exist. A
        // TrayWidget definition is present only if the try block below registered it.
        NavigableWindowsPool(get<TrayWidget>(), get<MainWindowManager>())
    }

    single<UiComponents> { ComposableUiComponents() }

    // The OS check runs once, while the module is built. On other systems no
    // WindowsRendererSwitcher definition exists, so get<WindowsRendererSwitcher>() would find
    // nothing to resolve.
    if (Os.isWindows()) {
        single<WindowsRendererSwitcher>(createdAtStart = true) {
            WindowsRendererSwitcher(get<SettingsManager>(), get<CoroutineScope>())
        }
    }

    // Each GlobalHotkeyEntity is grabbed on the X11 desktop for as long as it exists.
    if (Os.isLinux()) {
        // The Job returned by bindGlobalHotkeysToX11 is kept as a named singleton, and that hotkey
        // binding runs in the application CoroutineScope. Being createdAtStart, the binding begins
        // at startup on Linux only.
        single<Job>(named("globalHotkeys"), createdAtStart = true) {
            get<CoroutineScope>().bindGlobalHotkeysToX11()
        }
    }

    single<WindowStateManager> {
        WindowStateManager(get(), get(), get())
    }

    single<AppActivationWorker> (createdAtStart = true) {
        // Like the other createdAtStart workers, this is instantiated at startup and never needs
        // to be requested by another definition.
        AppActivationWorker(get())
    }

    single<ShowAboutWorker>(createdAtStart = true) {
        ShowAboutWorker(get(), get())
    }

    single<EntityType<*>>(TypeQualifier(MainSidebarStateEntity.Companion::class)) {
        MainSidebarStateEntity
    }

    // factory builds a new DefaultScreenCategoryProvider on every request. The bind makes requests
    // for ScreenCategoryProvider reach this same factory, so they also get a new instance each
    // time.
    factory<DefaultScreenCategoryProvider> { DefaultScreenCategoryProvider(get()) } bind ScreenCategoryProvider::class

    single<EntityType<*>>(TypeQualifier(SidebarItemEntity.Companion::class)) {
        SidebarItemEntity
    }

    single<EntityType<*>>(TypeQualifier(WindowShowRequestEntity.Companion::class)) {
        WindowShowRequestEntity
    }

    action(UIActions.checkForUpdates) {
        checkForUpdatesAction(get<ToolboxAppViewManager>())
    }

    // This attaches a Hotkey made of InputKey.ctrlOrMeta and R to the checkForUpdates action id
    // declared just above. Of the five actions registered here, toggleSidebar and
    // widgetOpenFullApp get no shortcut.
    actionShortcut(UIActions.checkForUpdates, Hotkey(InputKey.ctrlOrMeta, InputKey.R))

    action(UIActions.navigateToKitchenSink) {
        // The kitchen-sink action receives the SettingsManager singleton and the
        // NavigableWindowsPool singleton.
        navigateToKitchenSinkAction(get<SettingsManager>(), get<NavigableWindowsPool>())
    }

    // This pairs InputKey.ctrlOrMeta with K for the navigateToKitchenSink action.
    actionShortcut(UIActions.navigateToKitchenSink, Hotkey(InputKey.ctrlOrMeta, InputKey.K))

    action(UIActions.navigateToSettings) {
        navigateToSettingsAction(get<StatisticsManager>(), get<NavigableWindowsPool>())
    }

    // This pairs InputKey.ctrlOrMeta with Comma for the navigateToSettings action.
    actionShortcut(UIActions.navigateToSettings, Hotkey(InputKey.ctrlOrMeta, InputKey.Comma))

    action(UIActions.toggleSidebar) {
        toggleSidebarAction()
    }
    action(UIActions.widgetOpenFullApp) {
        widgetOpenFullAppAction(get<StatisticsManager>())
    }

    // If registering any tray definition throws, the error is logged and the module goes on to
    // declare the rest. Definitions registered before the throw stay in place.
    try {
        single<TrayIconManager> {
            TrayIconManager(get())
        }

        single<TrayWidgetPreloader> {
            // The preloader is not createdAtStart, so it is built only when something requests it.
            TrayWidgetPreloader(get<TrayWidgetShell>(), get<CommonComposeSetup>(), get(), get<CoroutineScope>())
        }

        single<TrayWidget>(createdAtStart = true) {
            // customActions collects every TrayMenuExtraItem registered in any loaded module. The
            // list is empty when none are registered.
            TrayWidget(
                trayShell = get<TrayWidgetShell>(),
                settingsManager = get<SettingsManager>(),
                i18n = get<I18n>(),
                composeWindowManager = get<ComposeWindowManager>(),
                mainWindowManager = get<MainWindowManager>(),
                navigatorFactory = get<NavigatorFactory>(),
                statisticsManager = get<StatisticsManager>(),
                osIntegrationManager = get<OSIntegrationManager>(),
                trayIconManager = get<TrayIconManager>(),
                screenManager = get<ScreenManager>(),
                appLifecycleTracker = get<AppLifecycleTracker>(),
                customActions = getAll<TrayMenuExtraItem>(),
                coroutineScope = get<CoroutineScope>(),
                toolboxAppViewManager = get<ToolboxAppViewManager>(),
            )
        }
        single<EntityType<*>>(TypeQualifier(TrayContextMenuItemEntity.Companion::class)) {
            TrayContextMenuItemEntity
        }
    } catch (t: Throwable) {
        // The Throwable is passed to Logger.error along with the message, so its details are
        // logged too.
        Logger.error(t, "Failed to initialize the tray widget")
    }


    // The explicit createdAtStart = false keeps WindowManagerImpl lazy. It is first built when a
    // dependent such as CommonComposeSetup, TrayWidgetShell or UiStatisticsSubmitterWorker asks
    // for WindowManager through the bind.
    single<WindowManagerImpl>(createdAtStart = false) { WindowManagerImpl(get()) } bind WindowManager::class

    renderer("jba-screen") { JbaRhizomeScreenImpl(get()) }

    // The qualifier is the endpoint value of ProductInstallService. The bind lets requests for
    // StationServiceRequestHandler reach this handler as well.
    single<ProductInstallServiceHandler>(named(ProductInstallService.endpoint)) {
        ProductInstallServiceHandler(get(), get(), get(), get<CoroutineScope>())
    } bind StationServiceRequestHandler::class

    single<UiStatisticsSubmitterWorker>(createdAtStart = true) {
        // Created at startup, this worker immediately pulls in WindowManager and therefore
        // WindowManagerImpl, even though that definition itself is lazy.
        UiStatisticsSubmitterWorker(get<CoroutineScope>(), get<StatisticsManager>(), get<WindowManager>())
    }
}
