/*
 * Registers a Koin module that builds the Space favorite project scanner and detector as
 * singletons, both resolving SpaceAccountProvider from the container.
 */
package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * With createdAtStart = false, neither singleton is built until something first requests it.
 */
val projectSpaceModule = module(createdAtStart = false) {
    single {
        SpaceFavoriteProjectScanner(get<SpaceAccountProvider>())
    }

    single {
        // The bind also makes this detector resolvable as ProjectDetector, in addition to its own
        // type.
        SpaceFavoriteProjectDetector(
            get<SpaceFavoriteProjectScanner>(),
            get<SpaceAccountProvider>(),
            get<ProjectRefreshTrigger>(),
            get<DownloadManager>(),
            get<CoroutineScope>()
        )
    } bind ProjectDetector::class
}
