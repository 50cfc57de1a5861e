/*
 * Hands out one view manager per remote environment and caches it by environment id. A call first
 * checks the cache. On a miss it looks the environment up in the DevEnvironmentManager, and
 * returns null if it is not found. Otherwise it builds an EnvironmentViewManagerImpl from the
 * shared dependencies held by the factory. The cache is a ConcurrentHashMap, so create may be
 * called from several threads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

/**
 * Gives the view manager of a remote environment; null while the environment is not known.
 */
interface EnvironmentViewManagerFactory {
    /**
     * A miss is not cached, so a later call for the same id can still succeed once the environment
     * is found.
     */
    fun create(devEnvironmentId: DevEnvironmentId): EnvironmentViewManager?
}

/**
 * One view manager per environment, kept for as long as the program runs.
 */
class EnvironmentViewManagerFactoryImpl(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val snackbarManager: SnackbarManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val applicationsRefresher: ApplicationsRefresher,
    private val i18nState: StateFlow<I18n>,
    private val uiGlobalState: UIGlobalState,
    private val productLicenseProvider: ProductLicenseProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val clock: Clock,
) : EnvironmentViewManagerFactory {
    /**
     * Only create adds to this map, and nothing here removes an entry.
     */
    private val managers = ConcurrentHashMap<DevEnvironmentId, EnvironmentViewManager>()

    override fun create(devEnvironmentId: DevEnvironmentId): EnvironmentViewManager? {
        // A cached manager is returned without asking for the environment again, so it is returned
        // even if findEnvironment would no longer find it.
        managers[devEnvironmentId]?.let { return it }
        // This returns before touching the map, so an unknown id leaves no entry behind.
        val environment = devEnvironmentManager.findEnvironment(devEnvironmentId) ?: return null
        // On a ConcurrentMap, getOrPut stores with putIfAbsent. Two racing calls may each build a
        // manager, but only the first one stored is kept, and both callers get that one.
        return managers.getOrPut(devEnvironmentId) {
            // Every manager gets the same shared dependencies, and only the id and the environment
            // found above differ.
            EnvironmentViewManagerImpl(
                devEnvironmentId,
                environment,
                snackbarManager,
                uiLicenseAgreementManager,
                remoteDevLogArchiveCollector,
                osIntegrationManager,
                settingsManager,
                enterpriseToolboxSettingsProvider,
                toolInstallationDialog,
                applicationsRefresher,
                i18nState,
                uiGlobalState,
                productLicenseProvider,
                enterpriseConfigManager,
                clock,
            )
        }
    }
}
