/*
 * Registers the Koin singletons for disk usage: a leftover IDE directory provider, and a disk
 * usage manager that receives that provider through get(). Koin resolves each definition lazily,
 * so the order of the two blocks does not matter.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.settings.SettingsManager
import org.koin.core.module.Module
import org.koin.dsl.module

val diskUsageModule: Module = module {
    single<LeftoverIDEDirectoryProvider> {
        // Only the settings object is passed, taken from the SettingsManager singleton rather than
        // the manager itself.
        LeftoverIDEDirectoryProviderImpl(
            availableToolsFacade = get(),
            toolManager = get(),
            fileSystem = get(),
            settings = get<SettingsManager>().settings,
            clock = get(),
            wellKnownPaths = get()
        )
    }
    single<DiskUsageManager> {
        // The cache is created inside the definition, so the manager singleton gets its own cache,
        // stored under disk_usage.json with DiskUsage serialization.
        val cache = get<CacheManagerFactory>().create("disk_usage.json", DiskUsage.serializer(), DiskUsage())
        DiskUsageManagerImpl(
            fileSystem = get(),
            downloadManager = get(),
            leftoverIdeDirectoryProvider = get(),
            toolManager = get(),
            cache = cache,
            coroutineScope = get()
        )
    }
}
