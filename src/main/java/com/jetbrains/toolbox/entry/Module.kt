/*
 * Builds the root Koin dependency graph for the application entry point. It pulls in every feature
 * module, builds one launcher eagerly at container start, and binds two LLM function objects under
 * string qualifiers. It also wires the askpass helper with an instance id, a socket path and a
 * list of executable paths. The id is generated once, while the `module { }` block runs, and
 * captured by the closures below. Because the id and socket path singletons read that same
 * captured value, they always agree for as long as this module value lives.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.daemon.openssh.askpass.AskpassKoinDependencies
import com.jetbrains.toolbox.common.ToolboxSocket
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.llmEndpoints.AvailableToolsLlmFunction
import com.jetbrains.toolbox.entry.llmEndpoints.InstalledToolsLlmFunction
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.util.getAskpassExecutableLocations
import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jbai.accountsJbAIModule
import com.jetbrains.app.keychain.koin.appKeychainModule
import com.jetbrains.toolbox.accounts.google.googleAccountModule
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.coreModule
import com.jetbrains.app.daemon.client.fus.impl.daemonFusModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.environment.dummyEnvironmentDescriptorModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.embark.embarkModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.feedjet.feedjetModule
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.fileAssociationsWindows.fileAssociationsWindowsModule
import com.jetbrains.toolbox.air.core.airCoreModule
import com.jetbrains.toolbox.air.airModule
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.innosetup.innoSetupModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.io.fileWatcherModule
import com.jetbrains.toolbox.platform.daemon.health.daemonHealthModule
import com.jetbrains.toolbox.platform.tools.platformToolsModule
import com.jetbrains.toolbox.platform.tools.ui.toolsUiModule
import com.jetbrains.toolbox.platform.workspace.ui.workspaceUiModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.app.daemon.openssh.koin.openSshModule
import com.jetbrains.app.daemon.openssh.askpass.koin.openSshAskpassModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.project.air.projectAirModule
import com.jetbrains.toolbox.project.intellij.projectIntellijModule
import com.jetbrains.toolbox.project.vs.projectVisualStudioModule
import com.jetbrains.toolbox.protocolhandler.protocolHandlerModule
import com.jetbrains.toolbox.registrationWindows.registrationWindowsModule
import com.jetbrains.toolbox.resharper.resharperModule
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.platform.notifications.notificationsModule
import com.jetbrains.toolbox.rhizome.ui.rhizomeComposeModule
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.shortcutsWindows.shortcutsWindowsModule
import com.jetbrains.toolbox.station.comms.stationCommunicationsModule
import com.jetbrains.toolbox.theme.themeModule
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.ai.chat.chatModule
import com.jetbrains.toolbox.ai.chat.ui.chatUiModule
import com.jetbrains.toolbox.feature.academy.ui.academyUiModule
import com.jetbrains.toolbox.ui.uiModule
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.patronus.patronusModule
import com.jetbrains.toolbox.patronus.ui.patronusUiModule
import com.jetbrains.toolbox.feature.mcp.applications.mcpApplicationsModule
import com.jetbrains.toolbox.feature.mcp.builtin.mcpBuiltinModule
import com.jetbrains.toolbox.feature.mcp.client.mcpClientModule
import com.jetbrains.toolbox.feature.mcp.config.mcpConfigModule
import com.jetbrains.toolbox.feature.mcp.host.mcpHostModule
import com.jetbrains.toolbox.feature.mcp.llm.mcpLlmModule
import com.jetbrains.toolbox.feature.mcp.server.mcpServerModule
import com.jetbrains.toolbox.feature.mcp.station.comms.server.mcpStationCommsServer
import com.jetbrains.toolbox.feature.mcp.ui.mcpUiModule
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.koin.platformBackgroundTaskSchedulerModule
import com.jetbrains.toolbox.platform.daemon.platformDaemonModule
import com.jetbrains.toolbox.platform.http.client.impl.platformHttpClientModule
import com.jetbrains.toolbox.platform.oauth.internal.impl.platformOAuthInternalModule
import com.jetbrains.toolbox.platform.os.koin.platformOsModule
import com.jetbrains.toolbox.platform.os.protocolHandler.platformOsProtocolHandlerModule
import com.jetbrains.toolbox.platform.workspace.koin.platformWorkspaceModule
import com.jetbrains.toolbox.platform.xgate.impl.platformXGateModule
import com.jetbrains.toolbox.platform.llm.endpoints.llmEndpointsModule
import com.jetbrains.toolbox.tools.troubleshooting.toolsTroubleshootingModule
import com.jetbrains.toolbox.vscode.vscodeModule
import com.jetbrains.toolbox.vscode.enterprise.vscodeEnterpriseModule
import com.jetbrains.toolbox.snap.snapModule
import java.nio.file.Path
import kotlin.uuid.Uuid
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Main Koin module. Includes all feature modules and defines the entry-level singletons.
 */
val mainModule = module {
  // Every definition from these modules becomes resolvable in any container started with
  // `mainModule`. The `get<...>()` calls further down resolve their dependencies from the started
  // container. Those are `WellKnownPaths`, `OSIntegrationManager`, `AvailableToolsFacade` and
  // `ToolManager`. Each must be defined somewhere in that container, or Koin throws when the
  // singleton that needs it is first created.
  includes(
    accountsModule,
    accountsJbaModule,
    accountsJbaKeychainAuthManagerModule,
    accountsEnterpriseModule,
    accountsEnterpriseKeychainAuthManagerModule,
    accountsJbAIModule,
    appKeychainModule,
    googleAccountModule,
    licensesJbaModule,
    licenseModule,
    coreModule,
    daemonFusModule,
    diskUsageModule,
    dotDesktopFilesModule,
    dummyEnvironmentDescriptorModule,
    educationalModule,
    embarkModule,
    enterpriseModule,
    feedjetModule,
    feedModule,
    fileAssociationsWindowsModule,
    airCoreModule,
    airModule,
    frontendApiModule,
    innoSetupModule,
    intellijModule,
    interopModule,
    fileWatcherModule,
    daemonHealthModule,
    platformToolsModule,
    toolsUiModule,
    workspaceUiModule,
    jbClientModule,
    macOSmodule,
    networkModule,
    openSshModule,
    openSshAskpassModule,
    packageExtractorsModule,
    projectModule,
    projectAirModule,
    projectIntellijModule,
    projectVisualStudioModule,
    protocolHandlerModule,
    registrationWindowsModule,
    resharperModule,
    rhizomeModule,
    notificationsModule,
    rhizomeComposeModule,
    settingsModule,
    sharedStateModule,
    shellModule,
    shortcutsWindowsModule,
    stationCommunicationsModule,
    themeModule,
    toolsModule,
    chatModule,
    chatUiModule,
    academyUiModule,
    uiModule,
    viewModelModule,
    patronusModule,
    patronusUiModule,
    mcpApplicationsModule,
    mcpBuiltinModule,
    mcpClientModule,
    mcpConfigModule,
    mcpHostModule,
    mcpLlmModule,
    mcpServerModule,
    mcpStationCommsServer,
    mcpUiModule,
    platformBackgroundTaskSchedulerModule,
    platformDaemonModule,
    platformHttpClientModule,
    platformOAuthInternalModule,
    platformOsModule,
    platformOsProtocolHandlerModule,
    platformWorkspaceModule,
    platformXGateModule,
    llmEndpointsModule,
    toolsTroubleshootingModule,
    vscodeModule,
    vscodeEnterpriseModule,
    snapModule,
  )
  // `createdAtStart = true` makes Koin build this instance when the application starts, not on
  // first request. `getKoin()` passes the whole container, so the launcher can resolve whatever it
  // needs later rather than through constructor parameters fixed here.
  single(createdAtStart = true) { FrontendLauncher(getKoin()) }

  // Both function objects are bound as the interface type `LlmFunction`, so the `named` qualifier
  // is the only thing that tells them apart. A caller must ask for `named("available_tools")` or
  // `named("installed_tools")` exactly, because an unqualified `get<LlmFunction>()` matches
  // neither. Each is created lazily on first lookup, and that instance is reused afterwards.
  single<LlmFunction>(named("available_tools")) { AvailableToolsLlmFunction(this.get<AvailableToolsFacade>()) }
  // The installed-tools function reads from `ToolManager`, while the available-tools function
  // above reads from `AvailableToolsFacade`. Each receives its single dependency at construction.
  single<LlmFunction>(named("installed_tools")) { InstalledToolsLlmFunction(this.get<ToolManager>()) }

  // Short random id for the askpass socket of this Toolbox instance
  val askpassSocketUuid = Uuid.random().toString().substring(0, 8)

  // The singleton's type is inferred as `String`, so consumers must request a `String` under
  // `AskpassKoinDependencies.UUID`. Requesting it as another type under that qualifier finds no
  // definition. `Uuid.toString()` uses the standard 8-4-4-4-12 hex layout, so the first eight
  // characters are all hex digits and contain no dash.
  single(named(AskpassKoinDependencies.UUID)) { askpassSocketUuid }

  // The socket file name is `s-` followed by the same id bound above. For example, an id of
  // `3f9a0c12` gives the name `s-3f9a0c12`, which keeps the path unique to this instance. The
  // location is derived from `WellKnownPaths` through `ToolboxSocket.getSocketPath`.
  single<Path>(named(AskpassKoinDependencies.SOCKET_PATH)) {
    // `toNioPath()` turns the result into the `java.nio.file.Path` type this singleton is declared
    // with. The conversion runs once, on first resolution, and every later request gets the same
    // `Path`.
    ToolboxSocket.getSocketPath(get<WellKnownPaths>(), "s-$askpassSocketUuid").toNioPath()
  }

  // The list is bound as `List<Path>` under its own qualifier, so consumers must request exactly
  // that type with `ASKPASS_EXECUTABLE_LOCATIONS`. `OSIntegrationManager` is passed in so the
  // lookup can depend on the host operating system.
  single<List<Path>>(named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)) {
    // Each location is converted to a `java.nio.file.Path` in order, so the list keeps the order
    // `getAskpassExecutableLocations` returned. If no locations come back, the list is empty. It
    // is computed once and reused by every later request.
    getAskpassExecutableLocations(get<OSIntegrationManager>()).map { it.toNioPath() }
  }
}
