/*
 * Implements ProviderViewManager as a holder of injected services, a clock, a localization state
 * flow and a coroutine scope that provider views draw on. Of its constructor parameters, only
 * uiGlobalState and licenseAgreementManager are not kept as properties; they are used once, at
 * construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import com.jetbrains.toolbox.i18n.gettext.I18n

class ProviderViewManagerImpl(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val snackbarManager: SnackbarManager,
    uiGlobalState: UIGlobalState,
    private val i18nState: StateFlow<I18n>,
    licenseAgreementManager: LicenseAgreementManager,
    private val imageManager: ImageManager,
    private val clock: Clock,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val logArchiveCollector: RemoteDevLogArchiveCollector,
    private val splitModeHelper: IntelliJSplitModeHelper,
    private val coroutineScope: CoroutineScope,
) : ProviderViewManager {

    /**
     * Built eagerly at construction by pairing the global UI state with the license agreement
     * manager, and it is the only place those two parameters are kept afterwards.
     */
    private val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

}
