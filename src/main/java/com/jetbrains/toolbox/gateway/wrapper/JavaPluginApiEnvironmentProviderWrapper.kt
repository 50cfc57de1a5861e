/*
 * Exposes a plugin's RemoteProvider through the DevEnvironmentProvider interface. Some values come
 * from extension metadata; most are forwarded from the plugin instance. Name, creation ability,
 * single-environment flag and icons are captured once at construction. Descriptions, pages,
 * actions and diagnostics are read from the plugin on every access. URI handling runs in the
 * plugin's coroutine context, and close cancels that scope before closing the plugin.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.compatibility.toImageDataResource
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Adapts a plugin's RemoteProvider to DevEnvironmentProvider; JavaPluginApiWrapperFactory creates it.
 */
class JavaPluginApiEnvironmentProviderWrapper(
    override val id: DevEnvironmentProviderId,
    private val pluginCoroutineScope: CoroutineScope,
    private val pluginInstance: RemoteProvider,
    private val extensionJson: ExtensionJson,
    override val environments: MutableStateFlow<List<JavaPluginApiEnvironmentWrapper>>,
    override val isLoading: MutableStateFlow<Boolean>,
    environmentHintServiceImpl: EnvironmentHintServiceImpl,
    private val providerVisibilityManager: ProviderVisibilityManager
) : DevEnvironmentProvider {
    /**
     * These initialized properties keep what the plugin returned when the wrapper was built,
     * unlike the getters further down, which ask the plugin each time.
     */
    override val name = pluginInstance.name
    override val canCreateNewEnvironments = pluginInstance.canCreateNewEnvironments
    override val isSingleEnvironment = pluginInstance.isSingleEnvironment
    /**
     * Prefers the plugin's image resource and converts the SVG icon only when that is null; if
     * both are null, the icon is null.
     */
    override val icon: ImageResource? = pluginInstance.iconResource
        ?: pluginInstance.svgIcon?.toImageDataResource()
    /**
     * Uses the same fallback order as the main icon, applied to the icon shown when there are no
     * environments.
     */
    override val noEnvironmentsIcon: ImageResource? = pluginInstance.noEnvironmentsIconResource
        ?: pluginInstance.noEnvironmentsSvgIcon?.toImageDataResource()
    override val coroutineScope: CoroutineScope get() = pluginCoroutineScope
    override val noEnvironmentsDescription: String?
        get() = pluginInstance.noEnvironmentsDescription
    override val noEnvironmentsCtaText: LocalizableString?
        get() = pluginInstance.noEnvironmentsCtaText
    override val loadingEnvironmentsDescription: LocalizableString?
        get() = pluginInstance.loadingEnvironmentsDescription
    override val backgroundColors: BackgroundColors
        get() = extensionJson.meta.backgroundColors

    override val islandColors: ThemeColor
        get() = extensionJson.meta.islandColors

    /**
     * The hint flow is taken from the service once; the service itself is not stored as a field.
     */
    override val environmentHints: StateFlow<List<EnvironmentHint>> = environmentHintServiceImpl.hintsState

    override fun newEnvironmentPage(): UiPage {
        // When the plugin supplies no creation page, a placeholder page built from trl("Empty
        // page") is returned instead.
        return pluginInstance.newEnvironmentUiPage ?: UiPage(trl("Empty page"))
    }

    override fun overridePage(): UiPage? {
        return pluginInstance.overrideUiPage
    }

    override fun loadEnvironments() {
        // Delegates straight to the plugin's refresh; this method does not touch isLoading or
        // environments.
        pluginInstance.refresh()
    }

    override suspend fun handleUri(uri: URI) {
        // Running in the plugin scope's context makes the handler a child of that scope's job,
        // using its dispatcher, so cancelling the plugin scope also cancels it.
        withContext(pluginCoroutineScope.coroutineContext) {
            pluginInstance.handleUri(uri)
        }
    }

    override val extraActions: StateFlow<List<ActionDescription>>
        get() = pluginInstance.additionalPluginActions

    override fun accountDropDown(): AccountDropdownField? {
        return pluginInstance.accountDropDown
    }

    override fun setVisible(visible: Boolean) {
        providerVisibilityManager.setVisible(visible)
    }

    override fun close() {
        // The scope is cancelled before the plugin is closed, so coroutines running in it, such as
        // handleUri calls, are cancelled first. CoroutineScope.cancel throws if the scope's
        // context has no job.
        pluginCoroutineScope.cancel("Plugin $id is being disposed")
        pluginInstance.close()
    }

    override fun toString(): String {
        // isLoading is the flow; .value reads the current flag.
        return "JavaPluginApiEnvironmentProviderWrapper(id=$id, name=$name, isLoading=${isLoading.value})"
    }

    override val diagnosticInfoCollector: DiagnosticInfoCollector?
        get() = pluginInstance.diagnosticInfoCollector
}
