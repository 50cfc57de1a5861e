/*
 * Builds and hands out the view models behind the tool-management screens from one set of injected
 * services. The tools list and the main footer are built once, when this object is built, and the
 * same instances are returned on every call. The other view models are built anew on each request.
 * Most of them come from a create call wrapped in runBlocking, so the calling thread waits until
 * creation finishes. One UILicenseAgreementManager and one ToolInstallationDialog are shared by
 * the view models that take them, and most of them run on the coroutineScope given here;
 * proposeInstall takes its own scope instead.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.MainFooterViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.MainFooterViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.SubscriptionOverviewViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

/**
 * Implements ToolViewManager and keeps every dependency for its own lifetime. Each factory picks
 * the subset of services that its view model's constructor or create call needs.
 */
internal class ToolViewManagerImpl(
    private val availableTools: AvailableToolsFacade,
    private val toolManager: ToolManager,
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val storageManager: StorageManager,
    private val settingsManager: SettingsManager,
    private val dialogManager: DialogManagerImpl,
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager,
    private val i18nState: StateFlow<I18n>,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseToolInstaller: EnterpriseToolInstaller,
    private val popupWindows: PopupWindows,
    private val testWindowsProvider: TestWindowsProvider,
    private val discoveryService: DiscoveryService,
    private val stationClientProvider: StationServicesClientProvider,
    private val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
    private val productLicenseProvider: ProductLicenseProvider,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
    private val providerViewManager: ProviderViewManager,
) : ToolViewManager {

    // Built once and shared by the tools list, the footer, the available-tool meta, tool versions
    // and what's-new-for-available view models. Installed-tool and what's-new-for-installed view
    // models do not receive it.
    private val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

    // A single dialog helper shared by every view model that can trigger an installation.
    private val toolInstallationDialog = ToolInstallationDialog(
        dialogManager,
        snackbarManager,
        i18nState,
    )

    // Built eagerly in the constructor, so all of its dependencies must be ready before this class
    // is created. isConnected() is called only once, here, and its result is passed as
    // connectedToTbe. isRemote is fixed to false for this manager.
    private val vm = ToolsListViewModelImpl(
        isRemote = false,
        toolStateManager = toolStateManager,
        connectedToTbe = enterpriseConfigManager.isConnected(),
        toolSettingsManager = toolSettingsManager,
        toolProcessManager = toolProcessManager,
        toolLaunchManager = toolLaunchManager,
        applicationsRefresher = applicationsRefresher,
        osIntegrationManager = osIntegrationManager,
        snackbarManager = snackbarManager,
        settingsManager = settingsManager,
        environmentDescriptorManager = environmentDescriptorManager,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        launchRestrictionManager = launchRestrictionManager,
        toolInstallationDialog = toolInstallationDialog,
        availableSubscriptionsProvider = availableSubscriptionsProvider,
        productLicenseProvider = productLicenseProvider,
        clock = clock,
        i18n = i18nState,
        coroutineScope = coroutineScope
    )

    // The footer is also created once; it gets the enterprise installer and the shared license
    // manager, and no tool state.
    private val mainFooter = MainFooterViewModelImpl(
        enterpriseToolInstaller = enterpriseToolInstaller,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        coroutineScope = coroutineScope
    )

    // Returns the single list instance built at construction, so every caller shares its state.
    override fun toolsList(): ToolsListViewModel = vm

    override fun mainFooter(): MainFooterViewModel = mainFooter

    // Blocks the caller until create returns, so calling this from a thread that the create call
    // itself needs could stall. The tool id, name and boolean flag are passed on as given.
    override fun availableToolMeta(toolId: ToolId, toolName: String): AvailableToolMetaViewModel {
        return runBlocking {
            AvailableToolMetaViewModelImpl.create(
                toolId,
                toolName,
                false,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                coroutineScope
            )
        }
    }

    // The ChannelId wrapper is unwrapped to its value before being passed. The settings argument
    // is derived with mapState, so the view model follows the advanced IDE directory management
    // flag as settings change, not a single copy of it.
    override fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel {
        return runBlocking {
            InstalledToolMetaViewModelImpl.create(
                channelId.value,
                toolStateManager,
                toolProcessManager,
                toolSettingsManager,
                enterpriseToolboxSettingsProvider,
                environmentDescriptorManager,
                osIntegrationManager,
                snackbarManager,
                toolInstallationDialog,
                settingsManager.settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled },
                i18nState,
                coroutineScope
            )
        }
    }

    // Returns null when the current subscription list has no entry with this id. No view model is
    // created in that case, and nothing blocks.
    override fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel? =
        getAvailableSubscription(subscriptionId)?.let {
            SubscriptionOverviewViewModelImpl.create(it, toolStateManager, coroutineScope)
        }

    private fun getAvailableSubscription(subscriptionId: SubscriptionId): Subscription? {
        // Reads only the provider's current value, so a subscription that arrives later is not
        // seen. An empty list or no id match yields null, and with duplicate ids the first match
        // wins.
        return availableSubscriptionsProvider.state.value.firstOrNull { it.id == subscriptionId }
    }

    // Same arguments and blocking behaviour as availableToolMeta, but it builds the versions view
    // model.
    override fun getToolVersionsViewModel(toolId: ToolId, toolName: String): ToolVersionsViewModel {
        return runBlocking {
            ToolVersionsViewModelImpl.create(
                toolId,
                toolName,
                false,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                coroutineScope
            )
        }
    }

    // Declared to return the concrete implementation type rather than an interface. It still
    // blocks the caller through runBlocking during creation.
    override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl {
        return runBlocking {
            WhatsNewInAvailableToolViewModelImpl.create(
                distributionId, toolStateManager, uiLicenseAgreementManager, snackbarManager, toolInstallationDialog, i18nState, coroutineScope
            )
        }
    }

    // displayForUpdate is passed straight through. This view model receives the tool settings
    // manager but not the license manager.
    override fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel {
        return runBlocking {
            WhatsNewInInstalledToolViewModelImpl.create(
                channelId,
                displayForUpdate,
                toolStateManager,
                toolSettingsManager,
                toolInstallationDialog,
                i18nState,
                coroutineScope
            )
        }
    }

    // A fresh instance on every call. toolManager is given this ToolViewManager, not the
    // ToolManager field, so it can request the other view models built here.
    override fun kitchenSink(): KitchenSinkViewModel = KitchenSinkViewModel(
        windowManager = windowManager,
        storageManager = storageManager,
        popupWindows = popupWindows,
        testWindows = testWindowsProvider,
        discoveryService = discoveryService,
        clientProvider = stationClientProvider,
        enterpriseAccountProvider = enterpriseAccountProvider,
        scope = coroutineScope,
        toolManager = this,
        dialogManager = dialogManager
    )

    // Built directly without runBlocking. It takes the plain licenseAgreementManager and the
    // global UI state, not the shared UILicenseAgreementManager wrapper.
    override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel {
        return LicenseAgreementViewModel(
            licenseAgreement,
            toolName,
            licenseAgreementManager,
            uiGlobalState
        )
    }

    // The coroutineScope parameter shadows the class property, so the install view model runs in
    // the caller's scope and not the manager's.
    override fun proposeInstall(
        toolBuild: ToolBuild,
        feedjetBuilds: FeedjetBuilds?,
        channelId: ChannelId?,
        coroutineScope: CoroutineScope
    ): InstallToolViewModelImpl {
        // Constructed directly, so nothing blocks. It is the only factory here that uses
        // toolManager and providerViewManager. feedjetBuilds and channelId may be null and are
        // passed through unchanged.
        return InstallToolViewModelImpl(
            toolBuild = toolBuild,
            feedjetBuilds = feedjetBuilds,
            uiGlobalState = uiGlobalState,
            toolManager = toolManager,
            toolLaunchManager = toolLaunchManager,
            providerViewManager = providerViewManager,
            snackbarManager = snackbarManager,
            i18n = i18nState,
            coroutineScope = coroutineScope,
            channelId = channelId
        )
    }
}
