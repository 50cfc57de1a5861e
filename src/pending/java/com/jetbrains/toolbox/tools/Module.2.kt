package com.jetbrains.toolbox.tools

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.UnknownExtension
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.ChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.LocalAvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelperImpl

import kotlin.time.Duration.Companion.minutes

import kotlinx.serialization.KSerializer

import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Singles here are built on first request rather than when Koin starts.
 */
val lazyToolsModule = module(createdAtStart = false) {
    single<LocalToolScanner> {
        when (get<Os>()) {
            // macOS app bundles keep the ignore marker under Contents/Resources
            Os.Mac -> LocalToolScannerImpl(get(), "Contents".toPath().resolve("Resources").resolve(".toolbox-ignore"), getAll(), get()) {
                // Only the Mac scanner gets this filter; the other branch passes no lambda.
                isIgnoredPath(it)
            }
            else -> LocalToolScannerImpl(get(), ".toolbox-ignore".toPath(), getAll(), get())
        }
    }
    single<LocalToolProvider> { LocalToolProviderImpl(scanner = get(), pathManager = get()) }
    single<LicenseAgreementManager> { LicenseAgreementManagerImpl(storage = get<StorageManager>().storage) }
    single<ChannelFileHelper> {
        ChannelFileHelperImpl(
            channelDirectory = get(named("channelDirectory")),
            serializersModule = get(named("channelSerializers")),
            fs = get()
        )
    }

    single<PreinstalledChannelFileHelper> {
        PreinstalledChannelFileHelperImpl(
            preinstalledChannelDirectory = get(named("preinstalledChannelDirectory")),
            fs = get()
        )
    }

    protocolHandler {
        ToolManagerProtocolHandler(
            processLauncher = get(),
            toolManagerModel = get<ToolManager>().model,
            availableToolsFacade = get(),
            projectManager = get(),
            rateLimiter = SimpleRateLimiter(period = 1.minutes),
            feedLogger = get<StatisticsManager>().logger,
            toolProcessManager = get(),
            stationServicesClientProvider = get()
        )
    }

    // Registered under the concrete type and bound to ImageManager, so both types resolve to the
    // same instance.
    single<ImageManagerImpl> {
        ImageManagerImpl(
            fs = get(),
            imageNodesCache = get(named("imageCacheDir")),
            imageCache = get(named("imageCache")),
            exitTrigger = get(),
            appScope = get()
        )
    }.bind<ImageManager>()

    single<AvailableToolsFacade> {
        LocalAvailableToolsFacade(
            feedProvider = get(),
            sources = getAll(),
            updaters = getAll(),
            imageCache = get(),
            clock = get(),
            appScope = get(),
            mapper =  get()
        )
    }

    single<AvailableSubscriptionsProvider> {
        AvailableSubscriptionsProviderImpl(
            feedProvider = get(),
            imageCache = get(),
            appScope = get()
        )
    }

    // Registered so the serializer can be injected by its generic type instead of calling
    // serializer() at each use.
    single<KSerializer<UnknownExtension>> {
        UnknownExtension.serializer()
    }

    toolRefreshHandler { com.jetbrains.toolbox.tools.BackupDirectoryCleaner(get(), get(), get<SettingsManager>().settings) }
}

/**
 * Matches on the last path segment only and is case-sensitive: "/a/.cache" and "/a/downloaded"
 * match, "/a/downloaded/b" does not, because its name is "b".
 */
private fun isIgnoredPath(path: Path): Boolean {
    return path.name.startsWith(".") || path.name == "downloaded"
}
