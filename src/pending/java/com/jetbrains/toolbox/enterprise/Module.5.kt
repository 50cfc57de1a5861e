package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstallerImpl
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.vmoptions.FrontendVmOptionsUtilImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtilImpl
import kotlinx.serialization.builtins.ListSerializer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Shared qualifier for dependencies that have more than one binding of the same type. It is used
 * by the pluginSubscriptionsCleaner lookup of pathResolver and by frontendVmOptionsUtil. Renaming
 * it changes which binding those get(general) calls resolve, so it must stay in step with the
 * qualifier these definitions are registered under.
 */
private val general = named("general")

/**
 * Provides FUS assistant provider
 */
private val fusAssistantProvider: Scope.(parameters: ParametersHolder) -> EnterpriseFusAssistantProvider = {
    EnterpriseFusAssistantProvider(enterpriseServiceCache = get())
}

/**
 * It's expected that some tools should be automatically installed.
 * This service installs necessary tools.
 */
private val toolInstaller: Scope.(parameters: ParametersHolder) -> EnterpriseToolInstaller = {
    EnterpriseToolInstallerImpl(
        toolManager = get(),
        availableToolsFacade = get(),
        autoInstalledToolsCache = get(),
        licenseAgreementManager = get(),
        coroutineScope = get(),
    )
}

/**
 * It's expected that some tools should be automatically installed.
 * This cache stores all the installed tools that are managed by this middleware.
 */
private val autoInstalledToolsCache: Scope.(parameters: ParametersHolder) -> EnterpriseAutoInstalledToolsCache = {
    val manager = get<EnterpriseCacheManagerFactory>().create(
        cacheFilePath = get(named("autoInstalledToolsCache")),
        serializer = ListSerializer(AutoInstalledToolV2.serializer()),
        emptyList()
    )
    EnterpriseAutoInstalledToolsCache(manager)
}

/**
 * Provides Toolbox supported version
 */
private val toolboxSupportedVersionProvider: Scope.(parameters: ParametersHolder) -> EnterpriseToolboxSupportedVersionProvider = {
    EnterpriseToolboxSupportedVersionProvider(
        downloadManager = get(),
        enterpriseConfigManager = get()
    )
}

/**
 * Controls current Toolbox version and prompts user to update Toolbox if needed.
 */
private val toolboxVersionController: Scope.(parameters: ParametersHolder) -> EnterpriseToolboxVersionController = {
    EnterpriseToolboxVersionController(
        toolManager = get(),
        settingsManager = get(),
        clock = get(),
        enterpriseUpdateDialogPresenter = get()
    )
}

/**
 * Preprocesses VM options with all registered custom handling strategies
 */
private val vmOptionsPreprocessor: Scope.(parameters: ParametersHolder) -> EnterpriseVmOptionsPreprocessor = {
    EnterpriseVmOptionsPreprocessor(
        customVmOptionHandlingStrategies = getAll<CustomVmOptionHandlingStrategy>()
    )
}

/**
 * Replaces -Xmx value if an actual one is less than in the enterprise middleware configuration.
 */
private val xmxNotLessThanStrategy: Scope.(parameters: ParametersHolder) -> XmxNotLessThanVmOptionHandlingStrategy = {
    XmxNotLessThanVmOptionHandlingStrategy()
}

/**
 * Manages tbe settings stored in toolbox settings
 */
private val toolboxSettingsManager: Scope.(parameters: ParametersHolder) -> EnterpriseToolboxSettingsManagerImpl = {
    EnterpriseToolboxSettingsManagerImpl(
        accountManager = get(),
        settingsManager = get(),
        toolboxSettingsStorage = get(),
        workScope = get(),
    )
}

/**
 * Handles the storage of the tbe settings.
 */
private val toolboxSettingsStorage: Scope.(parameters: ParametersHolder) -> EnterpriseToolboxSettingsStorage = {
    EnterpriseToolboxSettingsStorage(
        fileSystem = get(),
        settingsFilePath = get(named("toolboxSettingsStorage"))
    )
}

/**
 * Provides clean up for Plugin Subscription data file
 */
private val pluginSubscriptionsCleaner: Scope.(parameters: ParametersHolder) -> EnterprisePluginSubscriptionsCleaner = {
    EnterprisePluginSubscriptionsCleaner(
        fileSystem = get(),
        pathResolver = get(general)
    )
}

/**
 * Provides handler for "tbe" installation command
 */
private val joinTbeCommandHandler: Scope.(parameters: ParametersHolder) -> JoinTbeCommandHandler = {
    JoinTbeCommandHandlerImpl(
        enterpriseInvitationManager = get()
    )
}

/**
 * Provides handler for "cwm" installation command
 */
private val joinCwmInTbeCommandHandler: Scope.(parameters: ParametersHolder) -> JoinCwmInTbeCommandHandler = {
    JoinCwmInTbeCommandHandlerImpl(
        accountManager = get(),
        state = get(),
        codeWithMeJoinService = get(),
        downloadManager = get(),
    )
}

/**
 * Provides handler for public "cwm" installation command
 */
private val joinPublicCwmCommandHandler : Scope.(parameters: ParametersHolder) -> JoinPublicCwmCommandHandler = {
    JoinPublicCwmCommandHandlerImpl(
        codeWithMeJoinService = get(),
    )
}

/**
 * Plain VmOptionsUtil with no dependencies. frontendVmOptionsUtil receives it through
 * get(general), so it must be the binding registered under the "general" qualifier. Without a
 * qualifier, two definitions of VmOptionsUtil could not be told apart on lookup.
 */
private val vmOptionsUtil: Scope.(parameters: ParametersHolder) -> VmOptionsUtil = {
    VmOptionsUtilImpl()
}

/**
 * Frontend variant of VmOptionsUtil, built around the instance bound under the "general"
 * qualifier. Both lambdas return the same declared type, VmOptionsUtil, so this one must be
 * registered under a different qualifier than "general". If it were bound under "general", the
 * get(general) call inside it would resolve to this same definition rather than to the plain
 * VmOptionsUtilImpl.
 */
private val frontendVmOptionsUtil: Scope.(parameters: ParametersHolder) -> VmOptionsUtil = {
    FrontendVmOptionsUtilImpl(
        vmOptionsUtil = get(general)
    )
}

/**
 * Channel extension modification.
 */
private val channelExtensionModifier: Scope.(parameters: ParametersHolder) -> EnterpriseChannelExtensionModifier = {
    EnterpriseChannelExtensionImplModifier()
}
