package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.WellKnownPaths
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Settings and stored state. Needs the bootstrap definitions: the settings file as Path named "settings", a
 * FileSystem and WellKnownPaths; the stored state also needs a CoroutineScope.
 */
val settingsModule = module {
    single<SettingsStorage> { SettingsStorage(get<Path>(named("settings")), get<FileSystem>()) }
    single<SettingsManagerImpl> {
        SettingsManagerImpl(get(), get<Path>(named("settings")), getOrNull<CoroutineScope>())
    } bind SettingsManager::class
    single<LockedSettingsProvider> { LockedSettingsProvider(getAll()) }
    single<AggregatedFeatureToggles> { AggregatedFeatureToggles(getAll()) }
    single<ApplicationStateManager> { ApplicationStateManagerImpl(get(named("applicationState")), get(), get()) }
    single<StorageManager> {
        StorageManager(get<WellKnownPaths>().toolboxDataLocation / ".storage.json", get<FileSystem>(), get<CoroutineScope>())
    }
}
