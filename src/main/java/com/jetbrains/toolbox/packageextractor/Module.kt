package com.jetbrains.toolbox.packageextractor

import com.jetbrains.app.os.Os
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The extractors the install picks from by package extension.
 */
val packageExtractorsModule = module {
    single<PackageExtractor>(named<TarGzExtractor>()) { TarGzExtractor(get()) }
    if (!Os.isWindows()) {
        single<PackageExtractor>(named<UnixZipExtractor>()) { UnixZipExtractor(get(), get(), get()) }
    }
}
