/*
 * Wires the embark feature into Koin, binding the project indexer and the indexing service to
 * their interfaces as singletons. Each constructor argument is resolved with get(), so the service
 * receives the same indexer instance declared here, and that indexer in turn receives the
 * notifications singleton.
 */
package com.jetbrains.toolbox.embark

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import com.jetbrains.toolbox.project.ProjectIndexingService
import com.jetbrains.toolbox.project.ProjectManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

val embarkModule = module {
    rhizomeEntity(IndexingEntity)

    single<EmbArkNotifications> {
        EmbArkNotifications(notificationScope = get())
    }

    single<ProjectIndexer> {
        // The auth and provider arguments need bindings registered under the "jbai" qualifier;
        // unqualified bindings of those types will not satisfy them.
        EmbArkProjectIndexer(
            projectManager = get(),
            notifications = get(),
            accountManager = get(),
            licensing = get(),
            jbAiAuth = get(named("jbai")),
            jbAiProvider = get(named("jbai")),
            settingsManager = get(),
        )
    }

    // Callers asking for ProjectIndexingService receive this implementation.
    single<ProjectIndexingService> {
        ProjectIndexingServiceImpl(
            coroutineScope = get(),
            projectIndexer = get(),
            projectManager = get(),
            accountManager = get(),
        )
    }
}
