package com.jetbrains.toolbox.air.core

import com.jetbrains.toolbox.air.AirDirectoriesPathResolver
import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The status of running Air tools and where they keep their logs.
 */
val airCoreModule = module {
    single<AirStatusManager> { AirStatusManagerImpl(get(), get(), get(), get()) }
    single<AirDirectoriesPathResolver> { AirDirectoriesPathResolverImpl }
    single<ToolLogsDirectoryProvider>(named<AirDirectoriesPathResolverImpl>()) { AirDirectoriesPathResolverImpl }
}
