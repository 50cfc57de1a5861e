/*
 * Wires the feed classes as Koin singletons. Each get() resolves a constructor argument by its
 * type, and the two named lookups supply the user and machine ids.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.platform.tools.BuildMapper
import com.jetbrains.toolbox.platform.tools.BuildMapperImpl
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The feed: where it is downloaded from, how it is checked, parsed and filtered, and the tools it
 * offers.
 */
val feedModule = module {
    single { Capabilities() }
    single { LinkUpdater() }
    single<BuildMapper> { BuildMapperImpl() }
    single<FeedFilterManager> { FeedFilterManagerImpl() }
    // The loader receives matchesCurrentOs as a function reference to use as its system filter.
    single { ApplicationFeedJSONLoader(get(), get(), get(), ::matchesCurrentOs) }
    single { FeedDownloader(get(), get()) }
    single { FeedBuildFetcher(get(), get(), get()) }
    single {
        FeedLocationProvider(get(named("userId")), get(named("machineId")), get(), get(), get(), get())
    }
    single {
        // getAll() passes every registered instance of that parameter's type. binds also registers
        // this one instance under ApplicationsRefreshStep and RemoteApplicationsAccess.
        RemoteApplications(get(), getAll(), get(), get(), get(), get(), get(), get(), get(), get(), get())
    } binds arrayOf(ApplicationsRefreshStep::class, RemoteApplicationsAccess::class)
    // RemoteApplicationsAccess resolves to the RemoteApplications single bound above, and its
    // remoteFeed is handed to the provider.
    single<FeedProvider> { FeedProviderImpl(get<RemoteApplicationsAccess>().remoteFeed, get()) }
}
