/*
 * Declares a Koin module that builds the settings screen view models, one factory per settings
 * section plus one that assembles them all. Each factory creates a new instance on every lookup.
 * The top-level SettingsViewModel factory resolves each section through the container and passes
 * its own parameters on to the Accounts, Proxy, Plugins and Advanced lookups. The Accounts, Proxy
 * and Advanced sections read their UI-side coroutine scope from those parameters, so the caller
 * must supply one.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAboutSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAccountsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAdvancedSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAppearanceSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalPluginsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalProxySettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalToolsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalInternalSettingsViewModel

import org.koin.core.module.dsl.new
import org.koin.dsl.module
import org.tinylog.provider.ProviderRegistry

val settingsViewModelModule = module {

    // This factory reads no parameter itself; it only hands the caller's parameters to the section
    // lookups that need them.
    factory<SettingsViewModel> { parameters ->
        LocalSettingsViewModel(
            about = get(),
            accounts = get<SettingsViewModel.Accounts> {
                // Returning the same parameters holder forwards the caller's values unchanged to
                // the Accounts factory.
                parameters
            },
            appearance = get(),
            tools = get(),
            proxy = get<SettingsViewModel.Proxy> {
                parameters
            },
            plugins = get<SettingsViewModel.Plugins> {
                parameters
            },
            advanced = get<SettingsViewModel.Advanced> {
                parameters
            },
            internal = get(),
            statisticsManager = get()
        )
    }

    factory<SettingsViewModel.About> {
        // new(::Constructor) fills every constructor argument with get(), so each one must already
        // be registered in the container.
        new(::LocalAboutSettingsViewModel)
    }

    // uiCoroutineScope comes from the caller's parameters, while appCoroutineScope is resolved
    // from the container, so the two scopes can have different lifetimes.
    factory<SettingsViewModel.Accounts> { parameters ->
        LocalAccountsSettingsViewModel(
            enterpriseConfigManager = get(),
            enterpriseToolboxSettingsProvider = get(),
            enterpriseAccountProvider = get(),
            jetBrainsAccountProvider = get(),
            googleAccountProvider = get(),
            imageCache = get(),
            statisticsManager = get(),
            urlHandler = get(),
            jbaConfig = get(),
            appCoroutineScope = get(),
            uiCoroutineScope = parameters.get()
        )
    }

    factory<SettingsViewModel.Appearance> {
        new(::LocalAppearanceSettingsViewModel)
    }

    factory<SettingsViewModel.Tools> {
        LocalToolsSettingsViewModel(
            settingsManager = get(),
            lockedSettingsProvider = get(),
            statisticsManager = get(),
            diskUsageManager = get(),
            toolManager = get(),
            shellLaunchersDirectoryManager = get(),
            wellKnownPaths = get(),
            os = get(),
            uiState = get(),
            i18nManager = get(),
            appScope = get(),
        )
    }

    // The live and transactional Proxy factories differ only in the isLive flag; both take the
    // coroutine scope from the caller's parameters.
    factory<SettingsViewModel.Proxy> { parameters ->
        LocalProxySettingsViewModel(
            settingsManager = get(),
            integrationManager = get(),
            statisticsManager = get(),
            coroutineScope = parameters.get(),
            nonCancellableCoroutineScope = get(),
            isLive = true,
        )
    }

    // The top-level SettingsViewModel factory does not request this type, so it is built only when
    // asked for directly.
    factory<SettingsViewModel.Proxy.Transactional> { parameters ->
        LocalProxySettingsViewModel(
            settingsManager = get(),
            integrationManager = get(),
            statisticsManager = get(),
            coroutineScope = parameters.get(),
            nonCancellableCoroutineScope = get(),
            isLive = false,
        )
    }

    // These parameters are not read here; coroutineScope is resolved from the container.
    factory<SettingsViewModel.Plugins> {
        LocalPluginsSettingsViewModel(
            coroutineScope = get(),
            settingsManager = get(),
            lockedSettingsProvider = get(),
        )
    }

    factory<SettingsViewModel.Advanced> { parameters ->
        LocalAdvancedSettingsViewModel(
            settingsManager = get(),
            statisticsManager = get(),
            // Falls back to the provider registered with tinylog
            loggingProvider = getOrNull<ToolboxLoggingProvider>() ?: run {
                // If the registered provider has another type, as? yields null and error() throws
                // IllegalStateException, which fails the whole Advanced lookup.
                ProviderRegistry.getLoggingProvider() as? ToolboxLoggingProvider
                    ?: error("The provider must be ToolboxLoggingProvider")
            },
            uiCoroutineScope = parameters.get(),
            commonOpenSshPathsProvider = get(),
            sshExecutableValidator = get(),
            appCoroutineScope = get(),
        )
    }

    // Every dependency of the Internal section comes from the container, so this section needs no
    // caller parameters.
    factory<SettingsViewModel.Internal> {
        LocalInternalSettingsViewModel(
            settingsManager = get(),
            applicationsRefresher = get(),
            statisticsManager = get(),
            snackbarManager = get(),
            accountManager = get(),
            i18n = get(),
            coroutineScope = get(),
        )
    }
}
