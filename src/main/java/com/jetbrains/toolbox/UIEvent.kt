/*
 * Declares the closed set of events the UI reacts to: notifications, proxy credential prompts,
 * provider pages shown or hidden, environment and settings screens, cleanup views and window
 * activation. Because the interface is sealed, a `when` over these events can be exhaustive.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.platform.tools.PluginId

/**
 * UI events to be routed to the UI
 */
sealed interface UIEvent {
    class InAppNotification(val message: String) : UIEvent

    class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent

    class GatewayShowProvider(
        val providerId: String,
        val expandNewEnvForm: GatewayNewEnvFormExpansion
    ) : UIEvent

    class GatewayShowPage(
        val providerId: PluginId,
        val page: UiPage
    ) : UIEvent

    /**
     * Here `providerId` is private, unlike in GatewayShowPage, so a handler outside the class can
     * read only `page`.
     */
    class GatewayHidePage(
        private val providerId: PluginId,
        val page: UiPage
    ) : UIEvent

    class GatewayShowEnvironment(
        val providerId: String,
        val environmentId: String
    ) : UIEvent

    data class OpenSettings(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent

    data object OpenFrontendToolsCleanup : UIEvent

    data class OpenLeftoversIDEDirectories(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent

    data object Activate : UIEvent

    enum class GatewayNewEnvFormExpansion {
        NotExpanded,
        ExpandedIfNoEnvironments,
        AlwaysExpanded;

        /**
         * Decides whether the new-environment form starts expanded; for example,
         * ExpandedIfNoEnvironments gives true for an empty list and false once any environment
         * exists.
         */
        fun computeValue(envListIsEmpty: Boolean): Boolean {
            return when (this) {
                NotExpanded -> false
                ExpandedIfNoEnvironments -> envListIsEmpty
                AlwaysExpanded -> true
            }
        }
    }
}

/** A remote environment as the windows name it: its provider's id and the environment's id within it. */
data class UIDevEnvironmentId(val providerId: String, val environmentId: String)
