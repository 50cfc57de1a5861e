/*
 * Builds the application's Koin service graph, starts it, and wires the background coroutines,
 * tray icon, hotkey and file watchers before returning the native API handle. Internal settings
 * are first read through a short-lived Koin application, because they decide whether the extension
 * integration module joins the main graph. OS integration startup tasks can end startup early with
 * a stub API that asks the caller to exit. Otherwise, command-line EUA and graphics options are
 * applied. Settings, storage, UI state and refresher flows are then collected on one supervised IO
 * scope shared by every launch.
 */
@file:JvmMultifileClass
@file:JvmName("ToolboxApp")

package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.platform.OS as CommonOS
import com.jetbrains.toolbox.coreModuleWithoutGatewayIntegration
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.extension.extensionIntegrationModule
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.intellij.IntelliJLocalizer
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.machineId
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.shell.ShellEnvironmentImpl
import com.jetbrains.toolbox.tbe.test.access.isTbeTestAccessShouldBeIncluded
import com.jetbrains.toolbox.tbe.test.access.tbeTestAccess
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.TrayIcon
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.validation.FileSystemWithThreadValidation

import java.util.Locale

import javax.swing.SwingUtilities

import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Returns either a stub that only reports shouldExitAfterInit true, when OS integration asks to
 * exit, or a NativeApi whose trailing callback toggles the window next to the tray icon.
 * inDebugWithoutLauncher defaults to true only for a snapshot build run with the debug flag and
 * TOOLBOX_DEBUG_WITHOUT_LAUNCHER set to "true". When it is true, the tray icon is not marked as a
 * launcher and no global hotkey is registered.
 */
internal fun createToolboxServices(
    commandLine: CommandLine,
    inDebugWithoutLauncher: Boolean = Build.isSNAPSHOT && commandLine.isDebug && System.getenv("TOOLBOX_DEBUG_WITHOUT_LAUNCHER") == "true",
    bootstrapModule: Module? = null,
    additionalKoinModules: List<Module> = emptyList(),
): AppNativeApi {
    // Coroutine dispatcher and scheduler tuning
    System.setProperty("kotlinx.coroutines.io.parallelism", "256")
    // kotlinx.coroutines reads these properties when its schedulers initialize. They must
    // therefore be set before any dispatcher is first used, or they have no effect.
    System.setProperty("kotlinx.coroutines.scheduler.core.pool.size", "2")
    System.setProperty("kotlinx.coroutines.scheduler.keep.alive.sec", "10")
    System.setProperty("kotlinx.coroutines.scheduler.blocking.parallelism", "64")
    System.setProperty("kotlinx.coroutines.default.parallelism", "64")

    Logger.debug("Command line: $commandLine, pid: ${OS.PID}")

    // Ensure data folders exist
    StandardPaths.toolboxDataLocation.toFile().mkdirs()
    // mkdirs is a no-op for existing folders and its result is ignored. Several named paths below
    // resolve files inside these two locations.
    StandardPaths.toolboxCacheLocation.toFile().mkdirs()

    // A caller-supplied module replaces all three default bindings. It must still provide
    // WellKnownPaths, the "settings" Path and a FileSystem, because getInternalSettings and the
    // bindings below resolve them.
    val bootstrapModule = bootstrapModule ?: module {
        single<WellKnownPaths> { StandardPaths }
        single<Path>(named("settings")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".settings.json") }
        single<FileSystem> { FileSystemWithThreadValidation(FileSystem.SYSTEM) }
    }

    // Including the bootstrap module lets the temporary settings read and the main graph share the
    // same paths and file system bindings.
    val appModule = module {
        includes(bootstrapModule)
        single<EuaConfig> { EuaConfig("eua_accepted_version", "JetBrains.Accepted.eua", "eua.html", false) }
        // SupervisorJob keeps one failing child coroutine from cancelling its siblings. The
        // CoroutineExceptionHandler is resolved from the other loaded modules.
        single<CoroutineContext> { SupervisorJob().plus(Dispatchers.IO).plus(get<CoroutineExceptionHandler>()) }
        // This single scope is the one every launch below uses and that NativeApi receives.
        single<CoroutineScope> { CoroutineScope(get<CoroutineContext>()) }
        single<Clock> { Clock.System }

        single<CommonOS.Type> { CommonOS.type }
        single<CpuArch> { Platform.cpuArch }
        single<BuildNumber> { Build.buildNumber }

        single<Path>(named("storage")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".storage.json") }
        single<Path>(named("accounts")) { get<WellKnownPaths>().toolboxDataLocation.resolve("accounts.json") }
        single<Path>(named("log")) { logsDirectory.resolve("toolbox.log") }
        single<Path>(named("cacerts")) { get<WellKnownPaths>().toolboxDataLocation.resolve("cacerts") }
        single<Path>(named("imageCache")) { get<WellKnownPaths>().toolboxCacheLocation.resolve("icons.txt") }
        single<Path>(named("channelDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("channels") }
        single<Path>(named("internalToolsDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("internal-tools") }
        single<Path>(named("pluginDataDirectory")) { StandardPaths.pluginDataPath }
        single<Path>(named("portsDirectory")) { get<WellKnownPaths>().toolboxCacheLocation.resolve("ports") }
        // Koin singles are created on first request, so these identifiers are computed only when
        // something first injects them.
        single<String>(named("userId")) { userIdOnMachine() }
        single<String>(named("machineId")) { machineId() }
        single<CommandLine> { commandLine }
        // bind serves this one instance both as SnackbarManager and as SnackbarManagerImpl. The
        // results collected later and the manager handed to the UI are therefore the same object.
        single<SnackbarManagerImpl> { SnackbarManagerImpl(get()) }.bind<SnackbarManager>()

        // The get calls inside the callbacks resolve when the callbacks run, not when ToolboxUi is
        // built. Showing the window refreshes applications, logs an activation counter and marks
        // the window shown. Hiding logs a deactivation counter and marks it hidden.
        single<ToolboxUi> {
            ToolboxUi(
                onNavigatorReady = { _ ->
                    get<CoroutineScope>().launch {
                        // The refresh runs on the shared scope so the navigator callback returns
                        // at once.
                        get<ApplicationsRefresher>().refresh()
                    }

                    get<StatisticsManager>().logger.log(Fus.Counters.Performance.windowActivated)
                    get<UIGlobalStateManager>().updateWindowShownStatus(true)
                },
                onHide = {
                    Logger.info("Window hidden")
                    get<StatisticsManager>().logger.log(Fus.Counters.Performance.windowDeactivated)

                    get<UIGlobalStateManager>().updateWindowShownStatus(false)
                },
                themeManager = get<ThemeManager>(),
                applicationsRefresher = get<ApplicationsRefresher>(),
                accountManager = get<AccountManager>(),
                osIntegrationManager = get<OSIntegrationManager>(),
                snackbarManager = get<SnackbarManagerImpl>(),
                settingsManager = get<SettingsManager>(),
                storageManager = get<StorageManager>(),
                euaManager = get<EndUserAgreementManager>(),
                downloadManager = get(),
                statisticsManager = get<StatisticsManager>(),
                enterpriseConfigurationManager = get<EnterpriseConfigManager>(),
                serviceManager = get<ServiceManager>(),
                shellLaunchersDirectoryManager = get(),
                shellLaunchersNameValidator = get(),
                uiGlobalStateManager = get(),
                i18nManager = get(),
                toolViewManager = get(),
                applicationViewManager = get(),
                projectViewManager = get(),
                exceptionCollector = get(),
                exitTrigger = get(),
                welcomeScreenManager = get(),
                coroutineScope = get(),
            )
        }
    }

    // Load the settings that determine if we install the extension integration
    val internalSettings = getInternalSettings(bootstrapModule)

    // startKoin installs the global context and fails if one is already running.
    // getInternalSettings therefore has to stop its temporary context first. listOfNotNull drops
    // the test-access and extension modules when their conditions are false, and
    // additionalKoinModules are appended after the rest.
    val koin =
        startKoin {
            modules(
                listOfNotNull(
                    appModule,
                    mainModule,
                    tbeTestAccess.takeIf { isTbeTestAccessShouldBeIncluded() },
                    extensionIntegrationModule.takeIf { internalSettings.browserIntegration },
                    coreModuleWithoutGatewayIntegration
                ) + additionalKoinModules
            )
        }.koin

    // Resolving these here creates the singletons eagerly, so their construction happens before
    // any startup task below runs.
    val exitTrigger = koin.get<ExitTrigger>()
    val selfSettingsManager = koin.get<SettingsManagerImpl>()
    val ui = koin.get<ToolboxUi>()
    val uiGlobalState = koin.get<UIGlobalState>()
    val snackbarManager = koin.get<SnackbarManager>()
    val i18nManager = koin.get<I18nManagerImpl>()
    val remoteApplicationsAccess = koin.get<RemoteApplicationsAccess>()
    val statisticsManager = koin.get<StatisticsManagerImpl>()
    // The cast requires the OSIntegrationManager binding to be an OSIntegrationManagerImpl
    // instance.
    val osIntegrationManager = koin.get<OSIntegrationManager>() as OSIntegrationManagerImpl
    val accountManager = koin.get<AccountManager>()
    val downloadManager = koin.get<DownloadManager>()
    val toolManager = koin.get<ToolManager>()
    val euaManager = koin.get<EndUserAgreementManager>()

    // A true result means the process only performed system integration. The stub then ignores
    // second-instance messages, URLs and window requests. If the tasks throw, the error is logged
    // and startup continues as if they returned false.
    try {
        val exitForOsIntegration = osIntegrationManager.performStartupTasks(selfSettingsManager)
        if (exitForOsIntegration) {
            Logger.info("Integrated into system")
            Logger.debug("osIntegrationManager started from: ${OS.PID}")
            val startedKoin = koin
            return object : AppNativeApi {
                override val koin = startedKoin
                override fun shouldExitAfterInit() = true
                override fun handleMessageFromSecondInstance(args: Array<out String>) = ""
                override fun handleUrl(url: String) {}
                override fun openWindow() {}
            }
        }
    } catch (t: Throwable) {
        Logger.error(t, "Failed to perform startup tasks")
    }

    // Both run before any window is shown, since the Skiko render properties must be set before
    // rendering starts.
    configureEUA(commandLine, selfSettingsManager, euaManager)
    configureSkiko(commandLine, selfSettingsManager)

    koin.get<BackgroundTaskScheduler>().runAndSchedule(1.seconds) {
        statisticsManager.reportUserStates(accountManager)
    }

    val coroutineScope = koin.get<CoroutineScope>()
    coroutineScope.launch {
        // collectLatest cancels an unfinished report when a newer tool model arrives, so only the
        // latest model is always reported in full.
        toolManager.model.collectLatest { model ->
            statisticsManager.reportTools(model)
        }
    }
    statisticsManager.startCollectingToolActions(toolManager)
    coroutineScope.launch {
        val snackbarManager = koin.get<SnackbarManagerImpl>()
        // Plain collect reports every snackbar result in order, without dropping any.
        snackbarManager.results.collect { result ->
            statisticsManager.reportSnackbarResult(result)
        }
    }

    // A special case when we need to select language ourselves before technical onboarding
    val storageManager = koin.get<StorageManager>()
    val storage = storageManager.storage.value
    // The language is chosen from the system locale only until technical onboarding finishes.
    // Entries are checked in list order: an exact locale match wins, otherwise a language-only
    // entry such as "de" matches a de_DE system locale. An entry whose country is China matches
    // any system locale with language "zh". With no match the result is EN, and then settings are
    // not written at all.
    if (!storage.onboarding.isTechnicalOnboardingFinished()) {
        val locale = Locale.getDefault()
        val uiLanguage =
            selfSettingsManager.settings.value.supportedLanguages.firstOrNull {
                it.locale == locale ||
                    // Default system language (en, de, ...), simplified chinese is a special case
                    ((it.locale.country.isNullOrEmpty() || it.locale.country == Locale.SIMPLIFIED_CHINESE.country) &&
                        locale.language == it.locale.language)
            } ?: UILanguage.EN
        if (uiLanguage != UILanguage.EN) {
            selfSettingsManager.updateSettings {
                it.copy(ui = it.ui.copy(uiLanguage = uiLanguage))
            }
        }
    }

    koin.get<ShellEnvironmentImpl>().init()
    coroutineScope.launch {
        koin.get<StorageManager>().checkLastStartedVersion()
    }
    coroutineScope.launch {
        // distinctUntilChanged limits language emissions to real language changes. combine re-runs
        // whenever the feed or the language changes, and collectLatest cancels a translation
        // update still in flight.
        val uiLanguage = selfSettingsManager.settings.map { it.ui.uiLanguage }.distinctUntilChanged()
        combine(
            remoteApplicationsAccess.remoteFeed,
            uiLanguage,
        ) { feed, language -> feed to language }
            .collectLatest { (feed, language) ->
                i18nManager.updateRemoteTranslations(feed, language, downloadManager, accountManager)
            }
    }

    coroutineScope.launch {
        // Every change is passed to the OS integration manager as an old/new pair, so it can react
        // to specific setting differences.
        selfSettingsManager.settings.onChange { old, new ->
            osIntegrationManager.onSettingsChanged(
                old,
                new,
                selfSettingsManager,
                statisticsManager,
                toolManager,
            )
        }
    }

    coroutineScope.launch {
        val projectRefreshTrigger = koin.get<ProjectRefreshTrigger>()
        val refresher = koin.get<ApplicationsRefresher>()
        // A project refresh is triggered each time application refreshing goes from in progress to
        // idle. Because distinctUntilChanged passes the first value, an initial idle status also
        // triggers one.
        refresher.status
            .map { it.inProgress }
            .distinctUntilChanged()
            .filter { inProgress -> !inProgress }
            .collectLatest { projectRefreshTrigger.trigger() }
    }

    // The tray icon drives the window through ui, and quitting from the tray goes through the
    // shared exit trigger.
    val trayIcon = TrayIcon(
        isTbeLauncher = !inDebugWithoutLauncher,
        themeManager = koin.get<ThemeManager>(),
        uiGlobalState = uiGlobalState,
        coroutineScope = coroutineScope,
        i18n = i18nManager,
        showToolboxInUI = { location, reason ->
            ui.toggleWindowVisibility(location, forceShow = reason)
        },
        onTrayQuit = { exitTrigger.triggerExit("Tray Icon Quit callback invoked") }
    )

    coroutineScope.launch {
        // Only the change from Normal to a non-Normal state brings the window up. For example,
        // Normal→A shows it, but A→B does not, and B→Normal just resets the tracker.
        var previousState: UIModalState = UIModalState.Normal

        uiGlobalState.state.collectLatest { state ->
            // Bring the window up when a modal state starts
            if (previousState == UIModalState.Normal && state != UIModalState.Normal) {
                trayIcon.withLocation { loc ->
                    ui.toggleWindowVisibility(loc, forceShow = true)
                }
            }
            previousState = state
        }
    }

    coroutineScope.launch {
        // collectLatest cancels handling of an event when a newer one arrives.
        uiGlobalState.events.collectLatest { event ->
            ui.handleGlobalEvent(event, coroutineScope, snackbarManager, selfSettingsManager)
        }
    }

    coroutineScope.launch {
        // This second, independent collector sees every event, unlike the collectLatest handler
        // above.
        uiGlobalState.events.collect { event -> ui.onGlobalEvent(event) }
    }

    // Unless started minimized, the window is shown after a 500 ms delay, positioned from the tray
    // icon location.
    if (!commandLine.isMinimize) {
        coroutineScope.launch {
            delay(500.milliseconds)
            trayIcon.withLocation { loc ->
                ui.toggleWindowVisibility(loc, forceShow = true)
            }
        }
    }

    // invokeLater queues a task on the Swing event dispatch thread, starting that thread if
    // needed; the class loader read is discarded.
    SwingUtilities.invokeLater {
        Thread.currentThread().contextClassLoader
    }

    if (!inDebugWithoutLauncher) {
        // The hotkey shows the window next to the tray icon and is registered only when running
        // under the launcher.
        val hotkey = GlobalHotkey(trayIcon) {
            Logger.info("Global hotkey invoked")
            trayIcon.withLocation { loc ->
                ui.toggleWindowVisibility(loc, forceShow = true)
            }
        }
        // The current hotkey is applied right away. Every later settings emission, including ones
        // unrelated to the hotkey, calls setHotkey again.
        hotkey.setHotkey(selfSettingsManager.settings.value.ui.hotkey)
        coroutineScope.launch {
            selfSettingsManager.settings.collect { hotkey.setHotkey(it.ui.hotkey) }
        }
    }

    coroutineScope.launch { cleanupLogsFolder(logsDirectory.toFile()) }
    coroutineScope.launch {
        val intelliJLocalizer = koin.get<IntelliJLocalizer>()
        intelliJLocalizer.reapplyLocalizationAutomatically(toolManager)
    }

    // Settings and enterprise configuration files are both watched through the same
    // FileSystemWatcher instance.
    val fileSystemWatcher = koin.get<FileSystemWatcher>()
    selfSettingsManager.watchSettingsFileForChanges(fileSystemWatcher)
    koin.get<EnterpriseConfigManager>().watchConfigFilesForChanges(fileSystemWatcher)

    val certHandler = koin.get<UntrustedCertificateHandler>()
    coroutineScope.launch {
        val certManager = koin.get<CertificateManagerImpl>()
        val pendingUntrustedCertificates = certHandler.pendingUntrustedCertificatePrompts
        // Each emitted batch of pending certificate prompts is handed to the UI state, together
        // with the managers needed to trust or reject them.
        pendingUntrustedCertificates.collect { prompts ->
            uiGlobalState.promptUntrustedCertificates(
                prompts,
                snackbarManager,
                certManager,
                certHandler,
            )
        }
    }

    // The trailing callback toggles the window and tries to keep the current screen. Before the
    // navigator is initialized, reading it throws UninitializedPropertyAccessException, so the
    // plain toggle is used instead.
    return NativeApi(
        koin,
        false,
        koin.get(),
        koin.get(),
        koin.get(),
        koin.get(),
        coroutineScope,
    ) {
        trayIcon.withLocation { loc ->
            try {
                ui.toggleWindowVisibility(loc, ui.navigator.current.value)
            } catch (_: UninitializedPropertyAccessException) {
                ui.toggleWindowVisibility(loc)
            }
        }
    }.also {
        // Startup arguments are handled right after the API exists, and tokens are blurred before
        // logging. With the self-check flag, exitProcess(0) ends the process after full startup
        // and never returns.
        if (commandLine.arguments.isNotEmpty()) {
            Logger.info("Processing command line args: ${it.blurTokens(commandLine.arguments)}")
            it.handleCommandLineArguments(commandLine.arguments, false)
        }
        if (commandLine.isSelfCheck) {
            exitProcess(0)
        }
    }
}

/**
 * Starts a throwaway Koin context with just the settings module and bootstrap bindings, reads the
 * internal section of the stored settings, and stops the context. Stopping it leaves the global
 * slot free for the main startKoin.
 */
private fun getInternalSettings(boostrapModule: Module): InternalSettings {
    val koinApplication = startKoin {
        modules(
            settingsModule,
            boostrapModule
        )
    }
    val result = koinApplication.koin.get<SettingsStorage>().readSettings().internal
    stopKoin()

    return result
}

/**
 * A graphics API given on the command line is first stored in internal settings, so it persists
 * and takes over from the saved value. The stored value is then read back. Default leaves
 * skiko.renderApi unset so Skiko picks its own.
 */
fun configureSkiko(commandLine: CommandLine, settingsManager: SettingsManager) {
    commandLine.graphicsApi?.let { commandLineGraphicsApi ->
        settingsManager.updateInternalSettings { it.copy(graphicsApi = commandLineGraphicsApi) }
    }
    val graphicsApi = settingsManager.settings.value.internal.graphicsApi
    if (graphicsApi != GraphicsApi.Default) {
        System.setProperty("skiko.renderApi", graphicsApi.skikoName)
    }

    // Enable Skiko exception handlers
    System.setProperty("skiko.win.exception.handler.enabled", "true")

    // Auto DPI detection is enabled only on Linux; the Windows exception-handler property is set
    // on every OS.
    if (CommonOS.isLinux) {
        // Enable automatic DPI detection on Linux
        System.setProperty("skiko.linux.autodpi", "true")
    }
}


/**
 * Command-line flags can record an accepted EUA version and switch usage statistics on. No flag
 * here ever turns statistics off or clears an acceptance.
 */
private fun configureEUA(
    commandLine: CommandLine,
    settingsManager: SettingsManager,
    euaManager: EndUserAgreementManager
) {
    commandLine.euaVersionAccepted?.let {
        Logger.debug("EUA version accepted using command-line parameter")
        euaManager.setLastAccepted(it)
    }
    if (commandLine.isStatisticsAllowed) {
        Logger.debug("Feature usage statistics enable using command-line parameter")
        settingsManager.updateSettings { it.copy(statistics = it.statistics.copy(isFUSEnabled = true)) }
    }
}

/**
 * Navigates the UI to [screen] and shows the window next to the tray icon.
 */
private fun navigateAndShow(ui: ToolboxUi, screen: Screen, trayIcon: TrayIcon) {
    // Navigation before the navigator is initialized throws UninitializedPropertyAccessException,
    // which is ignored. The window is still shown, with the screen passed as its target.
    try {
        ui.navigator.navigate(screen)
    } catch (_: UninitializedPropertyAccessException) {
    }

    trayIcon.withLocation { loc ->
        ui.toggleWindowVisibility(
            loc,
            target = screen,
            forceShow = true
        )
    }
}

/**
 * Writes the current build number only when it differs from the stored one and the build is not a
 * snapshot. With stored A and current B, storage becomes B; a snapshot build never writes.
 */
fun StorageManager.checkLastStartedVersion() {
    val storedBuildNumber = storage.value.lastStartedBuildNumber
    if (storedBuildNumber != Build.buildNumber && !Build.isSNAPSHOT) {
        storage.update { it.copy(lastStartedBuildNumber = Build.buildNumber) }
    }
}
