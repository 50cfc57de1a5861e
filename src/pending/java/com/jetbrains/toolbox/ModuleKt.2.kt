package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import com.jetbrains.toolbox.filesystem.WorkingCopyManagerImpl
import com.jetbrains.toolbox.intellij.IntelliJDefaultDirectoryProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.product.IntelliJToolProductHandler
import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.tools.BuildMapper
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.core.parameter.ParametersHolder

private fun createCacheManagerFactory(scope: Scope, params: ParametersHolder): CacheManagerFactory = CacheManagerFactoryImpl(
    fileSystem = scope.get<FileSystem>(),
    imageCache = scope.get<ImageCache>(),
    wellKnownPaths = scope.get<WellKnownPaths>(),
    scope = scope.get<CoroutineScope>()
)

private fun createFileUtils(scope: Scope, params: ParametersHolder): FileUtils {
    val wellKnownPaths = scope.get<WellKnownPaths>()
    // Temporary files go into a "temp" folder under the Toolbox cache location.
    return FileUtilsImpl(wellKnownPaths.toolboxCacheLocation.resolve("temp").toNioPath(), scope.get<CoroutineScope>())
}

/**
 * Working copies are stored as a list in "working_copies.json", with an empty list passed as the
 * initial value.
 */
private fun createWorkingCopyManager(scope: Scope, params: ParametersHolder): WorkingCopyManagerImpl = WorkingCopyManagerImpl(
    cacheManager = scope.get<CacheManagerFactory>().create("working_copies.json", ListSerializer(WorkingCopy.serializer()), emptyList()),
    fileSystem = scope.get<FileSystem>(),
    scope = scope.get<CoroutineScope>()
)

private fun createStorageUtils(scope: Scope, params: ParametersHolder): StorageUtils = StorageUtilsImpl()

private fun createUIGlobalStateManager(scope: Scope, params: ParametersHolder): UIGlobalStateManager = UIGlobalStateManager()

private fun createHostResolver(scope: Scope, params: ParametersHolder): HostResolver = HostResolver()

private fun createSerializersModule(scope: Scope, params: ParametersHolder): SerializersModule = SerializersModule {
    // The registrars are collected once, when this module is built. A registrar added to the scope
    // afterwards adds no subclasses to this module.
    val registrars = scope.getAll<ExtensionRegistrar>()
    polymorphic(ChannelExtension::class) {
        registrars.forEach { registrar ->
            registrar.registerChannelSerializer(this)
        }
        // Unknown class discriminators fall back to the strategy registered under
        // DefaultDeserializer.Extension instead of failing. The strategy is looked up from the
        // scope only when such a value is actually decoded.
        defaultDeserializer { scope.get<DeserializationStrategy<ChannelExtension>>(named(DefaultDeserializer.Extension)) }
    }
    polymorphic(ToolExtension::class) {
        registrars.forEach { registrar ->
            registrar.registerToolSerializer(this)
        }
        // Same fallback as for channel extensions, so tool extensions with an unregistered type
        // name still decode.
        defaultDeserializer { scope.get<DeserializationStrategy<ToolExtension>>(named(DefaultDeserializer.Extension)) }
    }
    // ToolUpdate has a closed set of two subtypes and no default deserializer, so any other type
    // name fails to decode.
    polymorphic(ToolUpdate::class) {
        subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
        subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
    }
}

private fun createIntelliJToolProductHandler(scope: Scope, params: ParametersHolder): IntelliJToolProductHandler = IntelliJToolProductHandler(
    os = scope.get<Os>(),
    directoryProvider = scope.get<IntelliJDefaultDirectoryProvider>(),
    facade = scope.get<AvailableToolsFacade>()
)

/**
 * Every registered ToolProductHandler is passed in, not just one.
 */
private fun createToolInstanceHelper(scope: Scope, params: ParametersHolder): ToolInstanceHelper = ToolInstanceHelperImpl(
    clock = scope.get<Clock>(),
    os = scope.get<Os>(),
    vmOptionsManager = scope.get<VmOptionsManager>(),
    shellLaunchersToolExtensionFactory = scope.get<ShellLaunchersToolExtensionFactory>(),
    fileSystem = scope.get<FileSystem>(),
    buildMapper = scope.get<BuildMapper>(),
    appInfoService = scope.get<ApplicationInfoService>(),
    productHandlers = scope.getAll<ToolProductHandler>(),
    toolProvider = scope.get<AvailableToolsFacade>()
)

/**
 * The inhibitor is resolved once, but the lambda below reads restartRequested.value on every call,
 * so the worker always sees the current flag, not a snapshot.
 */
private fun createIdleStateWorker(scope: Scope, params: ParametersHolder): IdleStateWorker {
    val restartInhibitor = scope.get<AppRestartInhibitor>()
    return IdleStateWorker(
        isUnrestrictedConnection = Win32Integration::isUnrestrictedConnection,
        isRestartRequested = { restartInhibitor.restartRequested.value }
    )
}
