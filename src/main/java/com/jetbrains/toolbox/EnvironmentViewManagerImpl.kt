/*
 * Turns one remote environment's connection state into view-model flows for the UI. The source is
 * a flow of nullable RawInterfaces, which is null while no connection is open. Each getter maps
 * that flow with mapLatest, so a new connection value cancels a model build still in progress and
 * builds again on the new interfaces. stateIn with SharingStarted.Lazily starts the work only when
 * the first collector arrives. The tool list is the one flow kept for all callers, in the
 * environment's scope. It also remembers the last model it built. The other getters make a fresh
 * flow in the caller's scope on every call and share the null, failure and cancellation handling
 * of modelUpdates.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.EmptyLaunchRestrictionManager
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.remote.RemoteLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteToolsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.selfUpdate.remote.RemoteSelfUpdateViewModel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.common.coroutines.flow.mapState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

import org.tinylog.kotlin.Logger

/**
 * The constructor holds the services that the builders below pass on to each view model; nothing
 * here is read until a getter's flow is collected.
 */
class EnvironmentViewManagerImpl(
  private val devEnvironmentId: DevEnvironmentId,
  private val environment: DevEnvironment,
  private val snackbarManager: SnackbarManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val applicationsRefresher: ApplicationsRefresher,
  i18nState: StateFlow<I18n>,
  private val uiGlobalState: UIGlobalState,
  private val productLicenseProvider: ProductLicenseProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val clock: Clock,
) : EnvironmentViewManager {
  /**
   * Kept as a property so that the builder helpers can read it through their
   * environmentViewManager parameter, as they do with the other services.
   */
  private val i18nState = i18nState
  /**
   * Every getter derives from this flow. A null value means no connection, and a new non-null
   * value means the builders rebuild on a new connection.
   */
  private val rawInterfaces: StateFlow<RawInterfaces?> = environment.rawInterfaces
  /**
   * Lives as long as the environment. It hosts the shared tool-list flow, is handed to the
   * leftover-directories model, and runs the log collection started from settings, so that work
   * can outlive a caller's scope.
   */
  private val environmentScope: CoroutineScope = environment.environmentScope
  /**
   * Only createToolListViewModel touches this. It is set after each successful build and read both
   * when disconnected and to seed the next model's initial lists.
   */
  private var lastKnownToolsViewModel: ToolsListViewModel? = null

  /**
   * Built once per manager, so every caller of toolsListViewModel sees the same flow. It stays
   * null until the first build finishes and then keeps running in environmentScope after its first
   * subscriber.
   */
  private val toolListStateFlow: StateFlow<ToolsListViewModel?> = rawInterfaces.mapLatest { rawInterfaces ->
    createToolListViewModel(rawInterfaces)
  }.stateIn(environmentScope, SharingStarted.Lazily, null)


  /**
   * Returns the previous model while disconnected, a new model for a new connection, or null if
   * building throws. For example, connection A yields M1. A disconnect keeps M1 on screen.
   * Reconnecting on B builds M2, which starts from M1's installed and available lists rather than
   * StillLoading.
   */
  private suspend fun createToolListViewModel(rawInterfaces: RawInterfaces?): ToolsListViewModel? {
    try {
      // While disconnected, keep showing the last model that was built
      if (rawInterfaces == null) return lastKnownToolsViewModel

      // The state, settings and descriptor managers are taken with the connection's scope, and the
      // model itself runs in that scope. Its work is therefore tied to this connection rather than
      // to the environment.
      val instance = ToolsListViewModelImpl(
        isRemote = true,
        toolStateManager = rawInterfaces.getToolStateManager(rawInterfaces.connectionScope),
        connectedToTbe = enterpriseConfigManager.isConnected(),
        toolSettingsManager = rawInterfaces.getToolSettingsManager(rawInterfaces.connectionScope),
        toolProcessManager = environment.toolProcessManager,
        toolLaunchManager = RemoteToolLaunchManagerAdapter(environment.toolLaunchManager),
        applicationsRefresher = applicationsRefresher,
        osIntegrationManager = osIntegrationManager,
        snackbarManager = snackbarManager,
        settingsManager = settingsManager,
        environmentDescriptorManager = rawInterfaces.getEnvironmentDescriptorManager(rawInterfaces.connectionScope),
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        launchRestrictionManager = EmptyLaunchRestrictionManager(),
        toolInstallationDialog = toolInstallationDialog,
        availableSubscriptionsProvider = null,
        productLicenseProvider = productLicenseProvider,
        clock = clock,
        i18n = i18nState,
        coroutineScope = rawInterfaces.connectionScope,
        initInstalledToolsList = lastKnownToolsViewModel?.installed?.value ?: DisplayedInstalledTools.StillLoading,
        initAvailable = lastKnownToolsViewModel?.available?.value ?: DisplayedAvailable.StillLoading,
      )
      // Recorded only after construction succeeds, so a failed build leaves the earlier model in
      // place for both disconnect display and seeding.
      lastKnownToolsViewModel = instance
      return instance
    }
    catch (e: Exception) {
      // CancellationException is an Exception, so the catch would also take the cancellation that
      // mapLatest sends when a newer connection value arrives. ensureActive rethrows it in that
      // case, so a superseded build is not logged or turned into null.
      currentCoroutineContext().ensureActive()
      Logger.warn(e, "Failed to create the view model")
      // A null here replaces any model in the shared flow. The next connection value still builds
      // from lastKnownToolsViewModel.
      return null
    }
  }

  /**
   * Returns the same shared flow on every call; unlike the getters below, it creates nothing per
   * caller.
   */
  override val toolsListViewModel: StateFlow<ToolsListViewModel?> get() {
    return toolListStateFlow
  }

  /**
   * Each call makes a new, unshared flow in publishCoroutineScope. It starts as Loading, and its
   * work stops with that scope. The tool's managers are created in that same scope.
   */
  override fun getAvailableVersionView(
    toolId: ToolId,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> {
    return rawInterfaces.mapLatest(
      availableVersionViewUpdates(
        toolId = toolId,
        toolName = toolName,
        forCoroutineScope = publishCoroutineScope,
        environmentViewManager = this
      )
    ).stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  /**
   * Same pattern as getAvailableVersionView, but it builds the available tool's meta model. A
   * connection change replaces the model with one built on the new connection.
   */
  override fun getAvailableToolMetaView(
    toolId: ToolId,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
    return rawInterfaces.mapLatest(
      availableToolMetaViewUpdates(
        toolId = toolId,
        toolName = toolName,
        forCoroutineScope = publishCoroutineScope,
        environmentViewManager = this
      )
    ).stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  /**
   * The installed tool is identified by the channel id carried in data. A disconnect yields
   * Error("missing") rather than keeping the old model.
   */
  override fun getInstalledToolsMetaView(
    data: InstalledToolData,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> {
    return rawInterfaces.mapLatest(
      installedToolsMetaViewUpdates(
        installedToolData = data,
        forCoroutineScope = publishCoroutineScope,
        environmentViewManager = this
      )
    ).stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

  }

  /**
   * Applies the same null, failure and cancellation handling as modelUpdates, written out inline.
   * The disk-usage model gets both environmentScope and the caller's scope.
   */
  override fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope): StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>>  {
    return rawInterfaces.mapLatest {
      try {
        if (it == null) {
          EnvironmentViewManager.ModelState.Error("missing")
        }
        else {
          // The disk-usage service comes from the current connection, so each reconnect yields a
          // model bound to the new service.
          EnvironmentViewManager.ModelState.Success(
            RemoteLeftoverIDEDirectoriesViewModel(
              it.diskUsageService,
              environmentScope,
              publishCoroutineScope,
            ))
        }
      }
      catch (e: Exception) {
        // Rethrows mapLatest's cancellation of a superseded build instead of reporting it as an
        // Error state.
        currentCoroutineContext().ensureActive()
        Logger.warn(e, "Failed to create the view model")
        EnvironmentViewManager.ModelState.Error("Failed to create the view model")
      }
    }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  /**
   * Unlike the ModelState getters, this flow has no Loading or Error state. It is null both before
   * the first value and while disconnected.
   */
  override fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?> {
    return rawInterfaces.mapLatest(
      settingsViewModelUpdates(
        forCoroutineScope = publishCoroutineScope,
        environmentManager = this
      )
    ).stateIn(publishCoroutineScope, SharingStarted.Lazily, null)
  }

  /**
   * Holds null while disconnected and a fresh remote self-update model for each connection value.
   */
  override fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?> {
    return rawInterfaces.mapLatest(
      selfUpdateViewModelUpdates()
    ).stateIn(publishCoroutineScope, SharingStarted.Lazily, null)
  }

  /**
   * Takes the channel id as a plain String; the builder wraps it in ChannelId before creating the
   * model.
   */
  override fun getWhatsNewInInstalledToolViewModel(
    channelId: String,
    displayForUpdate: Boolean,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
    return rawInterfaces.mapLatest(
      whatsNewInInstalledToolViewModelUpdates(
        channelId = channelId,
        displayForUpdate = displayForUpdate,
        forCoroutineScope = publishCoroutineScope,
        environmentViewManager = this
      )
    ).stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  /**
   * Builds on the distribution id and the connection's tool state manager. It starts as Loading
   * like the other ModelState getters.
   */
  override fun getWhatsNewInAvailableToolViewModel(
    distributionId: DistributionId,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {
    return rawInterfaces.mapLatest(
      whatsNewInAvailableToolViewModelUpdates(
        distributionId = distributionId,
        forCoroutineScope = publishCoroutineScope,
        environmentViewManager = this
      )
    ).stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  /**
   * The mapLatest step of the getters below: no connection gives an Error state, a failed build an Error state
   * (a superseded build's cancellation is rethrown), otherwise the model built on the connection.
   */
  private fun <T> modelUpdates(build: suspend (RawInterfaces) -> T): suspend (RawInterfaces?) -> EnvironmentViewManager.ModelState<T> = {
    try {
      if (it == null) EnvironmentViewManager.ModelState.Error("missing")
      else EnvironmentViewManager.ModelState.Success(build(it))
    }
    catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.warn(e, "Failed to create the view model")
      EnvironmentViewManager.ModelState.Error("Failed to create the view model")
    }
  }

  /**
   * As in the other builders, the managers taken from the connection are created in the caller's
   * scope. This differs from the tool list, which uses the connection's scope.
   */
  private fun availableVersionViewUpdates(
    toolId: ToolId,
    toolName: String,
    forCoroutineScope: CoroutineScope,
    environmentViewManager: EnvironmentViewManagerImpl,
  ) = modelUpdates<ToolVersionsViewModel> {
    ToolVersionsViewModelImpl.create(
      toolId, toolName, true, it.getToolStateManager(forCoroutineScope), environmentViewManager.uiLicenseAgreementManager,
      environmentViewManager.snackbarManager, environmentViewManager.toolInstallationDialog, environmentViewManager.i18nState, forCoroutineScope
    )
  }

  private fun availableToolMetaViewUpdates(
    toolId: ToolId,
    toolName: String,
    forCoroutineScope: CoroutineScope,
    environmentViewManager: EnvironmentViewManagerImpl,
  ) = modelUpdates {
    AvailableToolMetaViewModelImpl.create(
      toolId, toolName, true, it.getToolStateManager(forCoroutineScope), environmentViewManager.uiLicenseAgreementManager,
      environmentViewManager.snackbarManager, environmentViewManager.toolInstallationDialog, environmentViewManager.i18nState, forCoroutineScope
    )
  }

  private fun installedToolsMetaViewUpdates(
    installedToolData: InstalledToolData,
    forCoroutineScope: CoroutineScope,
    environmentViewManager: EnvironmentViewManagerImpl,
  ) = modelUpdates {
    // The model gets the advancedIDEDirectoryManagementEnabled flag as a flow derived from the
    // settings with mapState. It also gets the connection's state, settings and descriptor
    // managers, all created in the caller's scope.
    InstalledToolMetaViewModelImpl.create(
      installedToolData.channelId.value,
      it.getToolStateManager(forCoroutineScope),
      environment.toolProcessManager,
      it.getToolSettingsManager(forCoroutineScope),
      environmentViewManager.enterpriseToolboxSettingsProvider,
      it.getEnvironmentDescriptorManager(forCoroutineScope),
      environmentViewManager.osIntegrationManager,
      environmentViewManager.snackbarManager,
      environmentViewManager.toolInstallationDialog,
      environmentViewManager.settingsManager.settings.mapState { settings -> settings.internal.advancedIDEDirectoryManagementEnabled },
      environmentViewManager.i18nState,
      forCoroutineScope
    )
  }

  private fun whatsNewInInstalledToolViewModelUpdates(
    channelId: String,
    displayForUpdate: Boolean,
    forCoroutineScope: CoroutineScope,
    environmentViewManager: EnvironmentViewManagerImpl,
  ) = modelUpdates {
    // Any exception from create is caught by modelUpdates and shown as an Error state.
    // Cancellation of the build is still rethrown.
    WhatsNewInInstalledToolViewModelImpl.create(
      ChannelId(channelId), displayForUpdate, it.getToolStateManager(forCoroutineScope), it.getToolSettingsManager(forCoroutineScope),
      environmentViewManager.toolInstallationDialog, environmentViewManager.i18nState, forCoroutineScope
    )
  }

  private fun whatsNewInAvailableToolViewModelUpdates(
    distributionId: DistributionId,
    forCoroutineScope: CoroutineScope,
    environmentViewManager: EnvironmentViewManagerImpl,
  ) = modelUpdates<WhatsNewInAvailableToolViewModel> {
    // Runs for each non-null connection value and receives the interfaces as it. The result is
    // wrapped in Success by modelUpdates.
    WhatsNewInAvailableToolViewModelImpl.create(
      distributionId, it.getToolStateManager(forCoroutineScope), environmentViewManager.uiLicenseAgreementManager,
      environmentViewManager.snackbarManager, environmentViewManager.toolInstallationDialog, environmentViewManager.i18nState, forCoroutineScope
    )
  }

  /** The agent serves the tools settings of the environment; its settings tab shows them once connected. */
  private fun settingsViewModelUpdates(
    forCoroutineScope: CoroutineScope,
    environmentManager: EnvironmentViewManagerImpl,
  ): suspend (RawInterfaces?) -> SettingsViewModel? = { rawInterfaces ->
    rawInterfaces?.let {
      // The tools-settings model gets both the connection's scope and the caller's scope. The
      // trailing lambda launches log collection in environmentScope rather than the caller's
      // scope, so that collection is not tied to the caller's scope.
      RemoteSettingsViewModel(
        RemoteToolsSettingsViewModel(
          environmentManager.devEnvironmentId, it.settingsService, it.diskUsageService, environmentManager.i18nState,
          environmentManager.uiGlobalState, it.getEnvironmentDescriptorManager(forCoroutineScope), it.connectionScope, forCoroutineScope
        )
      ) { environmentScope.launch { environmentManager.remoteDevLogArchiveCollector.collectAllLogs(environmentManager.devEnvironmentId, null) } }
    }
  }

  /** The program on a remote environment is updated by its agent, so its model offers no update. */
  private fun selfUpdateViewModelUpdates(): suspend (RawInterfaces?) -> SelfUpdateViewModel? = { it?.let { RemoteSelfUpdateViewModel() } }
}
