/*
 * Registers SnapPathProvider as a Koin LocalToolPathProvider singleton, qualified by the
 * SnapPathProvider type.
 */
package com.jetbrains.toolbox.snap

import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import org.koin.core.qualifier.named
import org.koin.dsl.module

val snapModule = module {
    single<LocalToolPathProvider>(named<SnapPathProvider>()) { SnapPathProvider(get()) }
}
