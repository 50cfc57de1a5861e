/*
 * Declares Koin dependency modules for environment descriptors: a private module binding the real
 * provider, a tool path provider, a feed filter, a file-watching descriptor source and the
 * manager, plus a public module that pairs the same manager implementation with a dummy provider.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val environmentDescriptorModule = module {
    single<EnvironmentDescriptorProvider> { EnvironmentDescriptorProviderImpl(get()) }
    // The type-derived qualifier lets this LocalToolPathProvider coexist with other bindings of
    // that interface.
    single<LocalToolPathProvider>(named<EnvironmentToolPathProvider>()) { EnvironmentToolPathProvider(get()) }
    single { EnvironmentFeedFilterProvider(get()) } bind(FeedFilterProvider::class)
    single {
        // Koin singles are created lazily, so file watching starts only when this source is first
        // resolved.
        EnvironmentDescriptorSource(get(named("environment")), get()).also { environmentDescriptorSource ->
            // Keep watching the environment file for changes in the background
            get<CoroutineScope>().launch { environmentDescriptorSource.watchEnvironmentFileForChanges(get()) }
        }
    }
    single {
        EnvironmentDescriptorManagerImpl(get())
    } bind EnvironmentDescriptorManager::class
}

/**
 * Swaps in a dummy provider and omits the source, so nothing watches the environment file.
 */
val dummyEnvironmentDescriptorModule = module {
    single<EnvironmentDescriptorProvider> { DummyEnvironmentDescriptorProvider() }
    single<EnvironmentDescriptorManager> { EnvironmentDescriptorManagerImpl(get()) }
}
