/*
 * Koin module that registers one shared JBALicenseInfoDownloader and one JBALicenseInfoProvider.
 * Each constructor argument is resolved with get() from other modules.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.licensing.LicenseInfoProviderComponent
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

val licensesJbaModule = module {
    single {
        JBALicenseInfoDownloader(
            downloadManager = get(),
            jbaConfig = get()
        )
    }
    // The qualifier keeps this binding apart from other LicenseInfoProviderComponent bindings. Its
    // jbaLicenseDownloader is the single downloader registered above.
    single<LicenseInfoProviderComponent>(qualifier<JBALicenseInfoProvider>()) {
        JBALicenseInfoProvider(
            jbaLicenseDownloader = get(),
            jetBrainsAccountProvider = get(),
            applicationsRefresher = get(),
            clock = get(),
            coroutineScope = get(),
        )
    }
}
