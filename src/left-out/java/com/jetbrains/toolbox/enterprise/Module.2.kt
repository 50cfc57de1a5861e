/*
 * Builds a Koin module that wires the enterprise services for tool configuration, plugin
 * management, VM options, forced-settings checks and IDE notifications as singletons. Enterprise
 * dependencies are fetched with the same qualifier as their consumers, so one qualified graph
 * resolves within itself, while unqualified get() calls pull shared services registered elsewhere.
 * Configuration runs from EnterpriseToolConfigurator through the steps factory and
 * EnterpriseToolsReconfigurator, which hands off to the JetBrains-tool and IntelliJ-like
 * reconfigurators. Both of these lean on the required plugins manager and the subscriptions path
 * resolver. Koin creates singletons on first resolution, so the watchers and background checks
 * started inside some factories begin only when something first asks for those instances.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.reconfigurators.IntellijLikeReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.reconfigurators.JbToolWithoutExtensionReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseStationCommsClientProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin module with the enterprise bindings. Every singleton is registered
 * under the given qualifier.
 */
fun enterpriseModule(qualifier: Qualifier?): Module = module {
	// The updater is shared by the forced settings checker, which takes it under the same
	// qualifier.
	single<EnterpriseToolInstanceUpdater>(qualifier) {
		EnterpriseToolInstanceUpdater(
			buildVersion = get(),
			consumerPreferences = get(),
			remoteEnvServiceClient = get(),
		)
	}
	// Parameters given when resolving this calculator are passed to both dependencies, but as a
	// single it is built once, so only the parameters of the first resolution take effect.
	single<EnterpriseVmOptionsChangesCalculator>(qualifier) { params ->
		EnterpriseVmOptionsChangesCalculator(
			localVmOptionManager = get(parameters = { params }),
			remoteVmOptionsWatcher = get(parameters = { params }),
		)
	}
	// The calculator gets a two-element list holding the disabled plugins manager and the batch
	// loader, in that order, both under this module's qualifier.
	single<EnterpriseDisabledPluginsChangesCalculator>(qualifier) {
		EnterpriseDisabledPluginsChangesCalculator(
			listOf(
				get<EnterpriseDisabledPluginsManager>(qualifier),
				get<EnterprisePluginsBatchLoader>(qualifier),
			)
		)
	}
	// One ETag provider instance is shared by the installer, the channel detector and the required
	// plugins manager within the same qualifier.
	single<EnterprisePluginETagProvider>(qualifier) { EnterprisePluginETagProvider() }
	single<EnterprisePluginInstaller>(qualifier) {
		EnterprisePluginInstaller(
			pluginsDirectory = get(),
			buildVersion = get(),
			settings = get(),
			pluginETagProvider = get(qualifier),
			remoteEnvServiceClient = get(),
			appNotifier = get(),
		)
	}
	single<EnterpriseToolConfigurationStepsFactory>(qualifier) {
		EnterpriseToolConfigurationStepsFactory(stringsResources = get())
	}
	// The watcher is resolved unqualified, and observeVmOptions is called on it before it reaches
	// the manager. The property-changes dependency is resolved with the single parameter
	// "jb.vmOptionsFile".
	single<EnterpriseVmOptionsManager>(qualifier) {
		EnterpriseVmOptionsManager(
			vmOptionsWatcher = get().also {
				it.observeVmOptions()
			},
			localVmOptionsStore = get(),
			propertyValueChanges = get { parametersOf("jb.vmOptionsFile") }
		)
	}
	// getAll gathers every definition of the detectables' type in the container, so the set of
	// detectables depends on what other modules register.
	single<EnterprisePluginsBatchLoader>(qualifier) {
		EnterprisePluginsBatchLoader(
			context = get(),
			detectables = getAll(),
		)
	}
	single<EnterprisePluginSubscriptionsPathResolver>(qualifier) {
		EnterprisePluginSubscriptionsPathResolver(
			pluginManager = get(),
			appNotifier = get(),
		)
	}
	single<EnterprisePluginChannelDetector>(qualifier) {
		EnterprisePluginChannelDetector(
			pluginETagProvider = get(qualifier),
			context = get(),
		)
	}
	// Background checks start as soon as this singleton is first built. That happens when the
	// changes calculator, the IntelliJ-like reconfigurator, the forced settings checker, the
	// cleanup configurator or the reset handler first resolves it.
	single<EnterpriseDisabledPluginsManager>(qualifier) {
		EnterpriseDisabledPluginsManager(
			disabledPluginsIntellijWatcher = get(),
			disabledPluginsFileWatcher = get(),
			settings = get(),
			stringResources = get(),
			appNotifier = get(),
		).also {
			it.runBackgroundChecks()
		}
	}
	// This manager installs through the qualified installer and resolves subscription paths
	// through the qualified resolver, so it must sit in the same qualifier scope as they do.
	single<EnterpriseRequiredPluginsManager>(qualifier) {
		EnterpriseRequiredPluginsManager(
			api = get(),
			pluginManager = get(),
			pluginsDirectory = get(),
			pluginInstaller = get(qualifier),
			notifier = get(),
			settings = get(),
			pluginETagProvider = get(qualifier),
			remoteEnvServiceClient = get(),
			pluginSubscriptionPathResolver = get(qualifier),
		)
	}
	single<EnterpriseIntelliJToolRestartNotifier>(qualifier) {
		EnterpriseIntelliJToolRestartNotifier(appNotifier = get())
	}
	// The restarter takes the qualified restart notifier defined just above.
	single<EnterpriseIntelliJToolRestarter>(qualifier) {
		EnterpriseIntelliJToolRestarter(
			restartNotifier = get(qualifier),
		)
	}
	single<EnterpriseIntelliJToolLoadedPluginsClient>(qualifier) {
		EnterpriseIntelliJToolLoadedPluginsClient(context = get())
	}
	// The lifetime comes from the definition named "serviceLifetime". The bind call also exposes
	// this same instance under EnterpriseForcedSettingsChecker, which the cleanup configurator and
	// reset handler then resolve.
	single<EnterpriseToolForcedSettingsChecker>(qualifier) {
		EnterpriseToolForcedSettingsChecker(
			lifetime = get(named("serviceLifetime")),
			stringResources = get(),
			settings = get(),
			enterpriseSettingsController = get(),
			enterpriseToolInstanceUpdater = get(qualifier),
			appNotifier = get(),
			enterprisePluginDownloader = get(),
			enterpriseVmOptionsManager = get(qualifier),
			enterpriseDisabledPluginsManager = get(qualifier),
			restartActivityWatcher = get(),
			pluginSubscriptionPathResolver = get(qualifier),
			requiredPluginsManager = get(qualifier),
		)
	}.bind<EnterpriseForcedSettingsChecker>()
	single<JbToolWithoutExtensionReconfigurator>(qualifier) {
		JbToolWithoutExtensionReconfigurator(
			settings = get(),
			api = get(),
			settingsController = get(),
			pluginSubscriptionPathResolver = get(qualifier),
			requiredPluginsManager = get(qualifier),
			consumerPreferences = get(),
		)
	}
	// Unlike the JetBrains-tool reconfigurator, this one also takes the disabled plugins manager
	// and the plugin installer.
	single<IntellijLikeReconfigurator>(qualifier) {
		IntellijLikeReconfigurator(
			settings = get(),
			api = get(),
			settingsController = get(),
			pluginSubscriptionPathResolver = get(qualifier),
			requiredPluginsManager = get(qualifier),
			disabledPluginsManager = get(qualifier),
			enterprisePluginInstaller = get(qualifier),
			consumerPreferences = get(),
		)
	}
	// Both reconfigurators are resolved by their declared parameter types under this qualifier.
	// Plugin configuration and the settings controller come unqualified.
	single<EnterpriseToolsReconfigurator>(qualifier) {
		EnterpriseToolsReconfigurator(
			api = get(),
			settings = get(),
			jbReconfigurator = get(qualifier),
			intellijLikeReconfigurator = get(qualifier),
			enterprisePluginsConfigurator = get(),
			enterpriseSettingsController = get(),
		)
	}
	single<EnterpriseStationCommsClientProvider>(qualifier) {
		EnterpriseStationCommsClientProvider(
			appStatePipeManager = get(),
		)
	}
	single<EnterpriseToolConfigurator>(qualifier) {
		EnterpriseToolConfigurator(
			stepsFactory = get(qualifier),
			toolsReconfigurator = get(qualifier),
		)
	}
	// Without a qualifier the tool configurator is keyed by the enterprise configurator type
	single<ToolConfigurator>(qualifier ?: TypeQualifier(EnterpriseToolConfigurator::class)) {
		// This returns the existing EnterpriseToolConfigurator singleton rather than building a
		// second one, so both lookups share one instance.
		get<EnterpriseToolConfigurator>(qualifier)
	}
	// The bind call also exposes this instance as a ToolReconfigurator, alongside its own type.
	single<EnterpriseCleanupToolConfigurator>(qualifier) {
		EnterpriseCleanupToolConfigurator(
			vmOptionsManager = get(qualifier),
			forcedSettingsChecker = get(qualifier),
			settings = get(),
			disabledPluginsManager = get(qualifier),
		)
	}.bind<ToolReconfigurator>()
	// Like the ToolConfigurator binding, this falls back to a type qualifier when no qualifier is
	// given, so the definition always has a qualifier.
	single<ResetToolSettingsHandler>(qualifier ?: TypeQualifier(EnterpriseResetSettingsHandler::class)) {
		EnterpriseResetSettingsHandler(
			forcedSettingsChecker = get(qualifier),
			disabledPluginsManager = get(qualifier),
		)
	}
}
