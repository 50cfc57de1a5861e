package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.reconfigurators.IntellijLikeReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.reconfigurators.JbToolWithoutExtensionReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseDisabledPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseRequiredPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseVmOptionsCleanupStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.LazyThreadSafetyMode
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Koin factory functions that build the enterprise tool configurator, the cleanup
// configurator and the reset settings handler.

private fun Scope.createEnterpriseToolConfigurator(qualifier: Qualifier): EnterpriseToolConfigurator {
	// Only the modifier, the updater and the two named reconfigurators are resolved under the
	// qualifier; every other dependency comes from the default binding.
	return EnterpriseToolConfigurator(
		accountManager = get(),
		enterpriseConfigManager = get(),
		enterpriseToolOptionsProvider = get(),
		ideModesProvider = get(),
		launchRestrictionManager = get(),
		toolManagerProvider = get(),
		enterpriseAppTypeProvider = get(),
		channelExtensionModifier = get(qualifier),
		enterpriseToolInstanceUpdater = get(qualifier),
		toolReconfigurators = listOf<SingleToolReconfigurator>(
			get<JbToolWithoutExtensionReconfigurator>(qualifier),
			get<IntellijLikeReconfigurator>(qualifier)
		) + getAll<SingleToolReconfigurator>(),
		settingsRepository = inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
		directoryManager = get<SettingsManager>()
	)
}

/**
 * Looks up the configurator bound under the qualifier instead of building a new one.
 */
private fun Scope.resolveEnterpriseToolConfigurator(qualifier: Qualifier): EnterpriseToolConfigurator = get(qualifier)

private fun Scope.createEnterpriseCleanupToolConfigurator(qualifier: Qualifier): EnterpriseCleanupToolConfigurator {
	// Cleanup steps are listed in a fixed order: disabled plugins, then required plugins, then VM
	// options.
	return EnterpriseCleanupToolConfigurator(
		configurationSteps = listOf(
			EnterpriseDisabledPluginsCleanupStep(
				toolDisabledPluginsManager = get(),
				enterpriseToolInstanceUpdater = get(qualifier),
				channelExtensionModifier = get(qualifier)
			),
			EnterpriseRequiredPluginsCleanupStep(
				fileSystem = get(),
				enterpriseToolInstanceUpdater = get(qualifier),
				channelExtensionModifier = get(qualifier),
				pathResolver = get(qualifier)
			),
			EnterpriseVmOptionsCleanupStep(
				vmOptionsManager = get(),
				enterpriseToolInstanceUpdater = get(qualifier),
				enterprisePredefinedVmOptionsProvider = get(),
				channelExtensionModifier = get(qualifier),
				vmOptionsUtil = get(qualifier)
			)
		),
		channelExtensionModifier = get(qualifier)
	)
}

/**
 * The configurator, the disabled plugins manager and the modifier come from the qualifier, but the
 * subscriptions cleaner uses the default binding.
 */
private fun Scope.createEnterpriseResetSettingsHandler(qualifier: Qualifier): EnterpriseResetSettingsHandler {
	return EnterpriseResetSettingsHandler(
		enterpriseDisabledPluginsManager = get(qualifier),
		enterpriseToolConfigurator = get(qualifier),
		enterprisePluginSubscriptionsCleaner = get(),
		channelExtensionModifier = get(qualifier)
	)
}
