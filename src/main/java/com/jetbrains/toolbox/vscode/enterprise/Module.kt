/*
 * Wires the enterprise management of VS Code-like editors into Koin as singletons. Two caches each
 * persist a list to a JSON file in the enterprise directory, and the settings manager and
 * extension installer are built on top of them. A reconfigurator is registered under the name
 * "vscode" and exposed as a SingleToolReconfigurator, and a refresh step for non-enterprise
 * installs is added. The module also registers a feature flag and tags four well-known editors as
 * enterprise-configurable.
 */
package com.jetbrains.toolbox.vscode.enterprise

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.accounts.enterprise.registerEnterpriseFeatureFlag
import com.jetbrains.toolbox.enterprise.EnterpriseConfigurable
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.general
import com.jetbrains.toolbox.tools.tagApplications
import com.jetbrains.toolbox.vscode.VSCodeEnabled
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.vscode.enterprise.configuration.EnterpriseAlreadyAppliedVsCodeSettingsCache
import com.jetbrains.toolbox.vscode.enterprise.configuration.EnterpriseAlreadyInstalledExtensionsCache
import com.jetbrains.toolbox.vscode.enterprise.configuration.EnterpriseVsCodeExtensionInstaller
import com.jetbrains.toolbox.vscode.enterprise.configuration.EnterpriseVsCodeSettingsManager
import com.jetbrains.toolbox.vscode.enterprise.configuration.ExtensionsForTool
import com.jetbrains.toolbox.vscode.enterprise.configuration.NonEnterpriseVscodeRemover
import com.jetbrains.toolbox.vscode.enterprise.configuration.SettingsForTool
import com.jetbrains.toolbox.vscode.enterprise.configuration.VSCodeConfigurationStepsFactory
import com.jetbrains.toolbox.vscode.enterprise.configuration.reconfigurators.VsCodeLikeReconfigurator
import kotlinx.serialization.builtins.ListSerializer
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val vscodeEnterpriseModule = module {
    single {
        VSCodeConfigurationStepsFactory(get(), get())
    }

    // Both caches are backed by a cache manager persisting a list to a file in the enterprise directory
    single {
        // The cache starts from an empty list as its default, and its file path is looked up by
        // the qualifier declared further down.
        EnterpriseAlreadyAppliedVsCodeSettingsCache(
            get<EnterpriseCacheManagerFactory>().create(
                get(named("vsCodeLikeAppliedSettings")),
                ListSerializer(SettingsForTool.serializer()),
                emptyList()
            )
        )
    }

    single {
        EnterpriseAlreadyInstalledExtensionsCache(
            get<EnterpriseCacheManagerFactory>().create(
                get(named("vsCodeAutoInstalledExtensions")),
                ListSerializer(ExtensionsForTool.serializer()),
                emptyList()
            )
        )
    }

    single {
        EnterpriseVsCodeSettingsManager(get())
    }

    single {
        EnterpriseVsCodeExtensionInstaller(get(), get())
    }

    // Binding to SingleToolReconfigurator lets callers resolve this instance through that
    // interface, while the "vscode" name keeps it distinct from other reconfigurators;
    // get(general) asks for the definition qualified by general.
    single(named("vscode")) {
        VsCodeLikeReconfigurator(
            get(),
            get(),
            get(general),
            get(),
            get()
        )
    } bind SingleToolReconfigurator::class

    // These qualifier strings must match the ones used by the cache definitions above; Koin only
    // finds a mismatch when the cache is first resolved.
    single(named("vsCodeLikeAppliedSettings")) {
        get<Path>(named("enterpriseDirectory")).resolve("vscode-like-settings.json")
    }

    single(named("vsCodeAutoInstalledExtensions")) {
        get<Path>(named("enterpriseDirectory")).resolve("vscode-like-extensions.json")
    }

    // The qualifier comes from the NonEnterpriseVscodeRemover type, so this step can be fetched as
    // an ApplicationsRefreshStep without clashing with other steps.
    single<ApplicationsRefreshStep>(named<NonEnterpriseVscodeRemover>()) {
        NonEnterpriseVscodeRemover(
            get(),
            get(),
            get()
        )
    }

    // Ties the "vscodeManagementEnabled" enterprise setting to the VSCodeEnabled flag.
    registerEnterpriseFeatureFlag("vscodeManagementEnabled", VSCodeEnabled)

    // Only these four applications receive the EnterpriseConfigurable tag.
    tagApplications(
        EnterpriseConfigurable,
        listOf(
            WellKnownApplications.vsCode,
            WellKnownApplications.vsCodium,
            WellKnownApplications.cursor,
            WellKnownApplications.windsurf
        )
    )
}
