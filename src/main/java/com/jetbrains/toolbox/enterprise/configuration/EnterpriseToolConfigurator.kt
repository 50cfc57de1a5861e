/*
 * Applies centrally managed tool options to an installed tool instance and returns the updated
 * instance, or the input unchanged when a guard says configuration does not apply. `configure`
 * runs its guards first. It then blocks launching of the tool's channel and corrects the
 * extension's app type. With the current config and first account, it fetches options for every
 * queried IDE mode and picks the set for the current mode. Those options are then passed through
 * the supported reconfigurators in turn, or through the instance updater when none match. Every
 * outcome past the guards is recorded as a FAIL or SUCCESS statistics result, and the launch block
 * is always lifted in `finally`.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.fus.measureWithProperties
import com.jetbrains.toolbox.enterprise.fus.measured
import com.jetbrains.toolbox.enterprise.fus.withFusContext
import com.jetbrains.toolbox.enterprise.hasConfigurableFrontend
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.getToolOptionsByAppTypeAndBuildIdeModeAware
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Behaviour depends on the runtime type of the injected channel extension modifier: a
 * `FrontendEnterpriseChannelExtensionImplModifier` makes this the frontend variant, while
 * `EnterpriseChannelExtensionImplModifier` makes it the general one, and the two skip different
 * tools.
 */
@VisibleForTesting
class EnterpriseToolConfigurator(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseIdeModesProvider: EnterpriseIdeModesProvider,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolManagerProvider: ToolManagerProvider,
    private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
    private val toolReconfigurators: List<SingleToolReconfigurator>,
    private val statisticsManagerLazy: Lazy<StatisticsManager>,
    private val settingsManager: SettingsManager,
) : UniversalToolConfigurator() {
    /**
     * Resolved only on first access, which happens inside `configure` once every guard has passed.
     */
    private val statisticsManager get() = statisticsManagerLazy.value
    /**
     * Picked once at construction from the modifier subtype; any subtype other than the frontend
     * one gets the general label.
     */
    private val displayNameLocalizedString = when (enterpriseChannelExtensionModifier) {
        is FrontendEnterpriseChannelExtensionImplModifier -> trl("Applying IDE Services frontend configuration\u2026")
        else -> trl("Applying IDE Services configuration\u2026")
    }
    /**
     * Wraps a fixed label; nothing in this class ever emits a new value.
     */
    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(displayNameLocalizedString)

    /**
     * Every early return below hands back the input untouched, before any launch restriction is
     * taken.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // The frontend variant runs only when the internal RD integration setting is on.
        if (!settingsManager.settings.value.internal.enableJbidesRdIntegration &&
            enterpriseChannelExtensionModifier is FrontendEnterpriseChannelExtensionImplModifier
        ) {
            Logger.debug { "Skipping frontend enterprise configuration as RD is disabled" }
            return toolInstance
        }
        // Only the general variant skips this tool id; the frontend variant lets it reach the
        // later checks.
        if (toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient &&
            enterpriseChannelExtensionModifier is EnterpriseChannelExtensionImplModifier
        ) {
            Logger.info { "Skipping general enterprise configuration for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}" }
            return toolInstance
        }
        // The frontend variant needs a tool that has a configurable frontend.
        if (!toolInstance.tool.hasConfigurableFrontend &&
            enterpriseChannelExtensionModifier is FrontendEnterpriseChannelExtensionImplModifier
        ) {
            Logger.info { "Skipping frontend enterprise configuration for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}" }
            return toolInstance
        }

        // A missing extension or a `null` flag counts as managed, so only an explicit `true`
        // skips.
        if (enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)?.isUnmanaged == true) {
            Logger.info("Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is unmanaged, skipping TBE configuration")
            return toolInstance
        }

        // This may be `null` when no channel matches the directory; in that case no restriction is
        // set and none is lifted.
        val toolChannelId = toolManagerProvider.getToolManager().tryFindChannelIdByInstallationPath(toolInstance.channel.installationDirectory)
        val prohibitionReason = LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
        // The launch block is set before any suspending work, so the tool cannot start while it is
        // only partly configured.
        toolChannelId?.let { launchRestrictionManager.prohibitLaunch(it, prohibitionReason) }

        // `try`/`finally` lifts the restriction on every exit, including exceptions and coroutine
        // cancellation.
        try {
            return statisticsManager.withFusContext {
                measureWithProperties(Fus.Counters.Enterprise.toolConfigurator) {
                    // Enterprise, we might change appType here
                    val toolInstanceWithCorrectAppType = enterpriseAppTypeProvider.updateToolExtensionAppType(toolInstance)
                    val appType = enterpriseAppTypeProvider.provideAppTypeFromExtension(toolInstanceWithCorrectAppType)
                    // An app type that still resolves to the client id means there is no real
                    // match: FAIL is recorded and the instance is returned with its corrected app
                    // type but without an added extension.
                    if (appType == WellKnownApplications.jetBrainsClient) {
                        Logger.info {
                            "Skipping enterprise configuration for ${toolInstanceWithCorrectAppType.channel.displayNameWithVersion(toolInstanceWithCorrectAppType.tool)} as there is no matching real appType"
                        }

                        measured(toolInstanceWithCorrectAppType) {
                            result = FusFieldDescriptions.EnterpriseToolConfigurator.Result.FAIL
                        }
                    } else {
                        // Computed up front; it chooses among the per-mode options once they are
                        // fetched.
                        val ideMode = enterpriseIdeModesProvider.currentSetupToIdeMode(enterpriseChannelExtensionModifier)
                        val enterpriseConfig = enterpriseConfigManager.config.value
                        // Only the first enterprise account is used; any others are ignored.
                        val enterpriseAccount = accountManager.enterprise.accounts.value.firstOrNull()
                        // Without both config and account nothing is fetched, and the result is
                        // FAIL.
                        if (enterpriseConfig == null || enterpriseAccount == null) {
                            measured(toolInstanceWithCorrectAppType) {
                                result = FusFieldDescriptions.EnterpriseToolConfigurator.Result.FAIL
                            }
                        } else {
                            val appTypeAndBuild = AppTypeAndBuild(appType, toolInstanceWithCorrectAppType.tool.buildNumber)
                            // Produces one request entry per queried mode; for example, two modes
                            // give two copies that differ only in `ideMode`.
                            val appTypeWithBuildAndModes = enterpriseIdeModesProvider.ideModesToBeQueried.map { ideMode ->
                                appTypeAndBuild.copy(ideMode = ideMode)
                            }
                            // The remote fetch is timed under its own counter, separate from the
                            // whole-configuration measurement.
                            val toolOptions = measure(Fus.Counters.Enterprise.toolOptions) {
                                enterpriseToolOptionsProvider.getToolOptions(appTypeWithBuildAndModes)
                            }

                            // A `null` response is treated as failure, and the instance is
                            // returned without an added extension.
                            if (toolOptions == null) {
                                Logger.warn(
                                    "Unable to apply TBE settings to ${toolInstanceWithCorrectAppType.channel.displayNameWithVersion(toolInstanceWithCorrectAppType.tool)} due to null options"
                                )
                                measured(toolInstanceWithCorrectAppType) {
                                    result = FusFieldDescriptions.EnterpriseToolConfigurator.Result.FAIL
                                }
                            } else {
                                // Narrows the multi-mode response to the entry for this app type,
                                // build and current mode.
                                val options = toolOptions.toolOptions.getToolOptionsByAppTypeAndBuildIdeModeAware(appTypeAndBuild, ideMode)

                                Logger.info(
                                    "The following TBE options=${options.buildDescription()} are ready to be applied to ${toolInstanceWithCorrectAppType.channel.displayNameWithVersion(toolInstanceWithCorrectAppType.tool)}"
                                )
                                // The untrimmed description is logged only at debug level.
                                Logger.debug { "Options without trimming ${options.buildDescription(false)}" }

                                // Adds the extension only if absent; this becomes the starting
                                // value for the reconfigurator chain.
                                val withExtension = toolInstanceWithCorrectAppType.copy(
                                    channel = enterpriseChannelExtensionModifier.withAddedExtensionIfAbsent(toolInstanceWithCorrectAppType.channel)
                                )

                                // Filtering keeps list order, which is also the order in which the
                                // reconfigurators are applied.
                                val selectedReconfigurators = toolReconfigurators.filter {
                                    it.isToolSupported(appTypeAndBuild, toolInstanceWithCorrectAppType)
                                }
                                Logger.info { "Selected reconfigurators: ${selectedReconfigurators.map { it::class }.joinToString(", ")}" }

                                coroutineScope {
                                    Logger.info { "Starting first time configuration for ${toolInstanceWithCorrectAppType.tool.toolId}" }
                                    val result = if (selectedReconfigurators.isNotEmpty()) {
                                        // Each reconfigurator receives the previous one's output;
                                        // a `null` first-time configurator passes the accumulator
                                        // through unchanged. For example, with A and B selected
                                        // where A returns `null`, the result is B applied to
                                        // `withExtension`.
                                        selectedReconfigurators.fold(withExtension) { acc, conf ->
                                            conf.createFirstTimeConfigurator(acc, options, enterpriseConfig.configPath)?.reconfigure(acc) ?: acc
                                        }
                                    } else {
                                        // Used only when no reconfigurator supports the tool; it
                                        // applies the IDE expiration notification from the
                                        // options.
                                        enterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(
                                            withExtension,
                                            options.notifications.ideExpiration
                                        )
                                    }
                                    Logger.info { "End of first time configuration for ${toolInstanceWithCorrectAppType.tool.toolId}" }
                                    // Records SUCCESS with the final instance, which becomes the
                                    // return value of `configure`.
                                    measured(result) {
                                        this.result = FusFieldDescriptions.EnterpriseToolConfigurator.Result.SUCCESS
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Lifts the same reason on the same channel id that was blocked before the `try`.
            toolChannelId?.let { launchRestrictionManager.allowLaunch(it, prohibitionReason) }
        }
    }
}
