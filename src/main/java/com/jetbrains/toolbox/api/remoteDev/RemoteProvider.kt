package com.jetbrains.toolbox.api.remoteDev

import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.platform.image.ImageResource
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The entry point of a plugin jar, found through java.util.ServiceLoader. */
interface RemoteDevExtension {
    fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider
}

/** Whether the program's window shows the provider's page. */
data class ProviderVisibilityState(val providerVisible: Boolean)

/** A source of remote environments, made by a plugin. */
interface RemoteProvider : AutoCloseable {
    val name: String
    val environments: StateFlow<LoadableState<List<RemoteProviderEnvironment>>>
    val canCreateNewEnvironments: Boolean get() = false
    val isSingleEnvironment: Boolean get() = false
    val iconResource: ImageResource? get() = null
    val svgIcon: SvgIcon? get() = null
    val noEnvironmentsIconResource: ImageResource? get() = null
    val noEnvironmentsSvgIcon: SvgIcon? get() = null
    val noEnvironmentsDescription: String? get() = null
    val noEnvironmentsCtaText: LocalizableString? get() = null
    val loadingEnvironmentsDescription: LocalizableString? get() = null
    val newEnvironmentUiPage: UiPage? get() = null
    val overrideUiPage: UiPage? get() = null
    val additionalPluginActions: StateFlow<List<ActionDescription>> get() = MutableStateFlow(emptyList())
    val accountDropDown: AccountDropdownField? get() = null
    val diagnosticInfoCollector: DiagnosticInfoCollector? get() = null

    fun setVisible(visibilityState: ProviderVisibilityState) {}
    fun refresh() {}
    /** Handles a jetbrains://gateway/<plugin id>/... link. */
    suspend fun handleUri(uri: URI) {}
    override fun close() {}
}

/** A [RemoteProvider] with the defaults filled in, named [name]. */
abstract class AbstractRemoteProvider(override val name: String) : RemoteProvider {
    /** Handles a link meant for this plugin; [handleUri] passes them here. */
    open suspend fun handleCustomUri(uri: URI) {}

    override suspend fun handleUri(uri: URI) = handleCustomUri(uri)
}

/** An environment's id as a plugin knows it. */
data class EnvironmentId(val value: String)

/** What an environment can do. */
enum class RemoteEnvironmentAbility { CAN_RENAME, ALWAYS_CONNECTED }

/** Where an environment is seen in the program's window. */
data class EnvironmentVisibilityState(
    val statusVisible: Boolean,
    val contentsVisible: Boolean,
    val isBackendConnectionRunning: Boolean,
)

/** The texts of the dialog that confirms deleting an environment. */
data class DeleteEnvironmentConfirmationParams(
    val title: String,
    val message: String,
    val confirmButtonText: String,
    val cancelButtonText: String,
)

/** The translated texts of the dialog that confirms deleting an environment. */
data class LocalizedDeleteEnvironmentConfirmationParams(
    val title: LocalizableString,
    val message: LocalizableString,
    val confirmButtonText: LocalizableString,
    val cancelButtonText: LocalizableString,
)

/** A plugin stops a connection by throwing this from a [BeforeConnectionHook]. */
class ConnectionCancelledException(message: String? = null) : Exception(message)

/** Runs before the program connects to an environment; throwing stops the connection. */
fun interface BeforeConnectionHook {
    fun beforeConnection()
}

/** Runs once the program has connected to an environment, with the connection's port forwarder and scope. */
fun interface AfterConnectionHook {
    fun afterConnection(connector: HostTunnelConnector, scope: CoroutineScope)
}

/** Runs after the program disconnects from an environment. */
fun interface AfterDisconnectHook {
    fun afterDisconnect(isManual: Boolean)
}
