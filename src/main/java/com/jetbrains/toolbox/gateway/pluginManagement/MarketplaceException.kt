package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/** A plugin marketplace operation failed; [localizableMessage] is what the user is shown. */
abstract class MarketplaceException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    abstract val localizableMessage: LocalizableString
}

class MarketplaceDownloadException(message: String, override val localizableMessage: LocalizableString) : MarketplaceException(message)

/** Builds the exceptions a plugin download or its signature check ends with. */
object MarketplaceExceptionFactory {
    fun createDownloadCancelledException(message: String): MarketplaceException =
        MarketplaceDownloadException(message, trl("The plugin download was cancelled."))

    fun createPluginNotFoundException(message: String): MarketplaceException =
        MarketplaceDownloadException(message, trl("The plugin was not found in the marketplace."))

    fun createDownloadFailedException(message: String): MarketplaceException =
        MarketplaceDownloadException(message, trl("Failed to download the plugin. Try again later."))

    fun createNetworkException(message: String): MarketplaceException = MarketplaceNetworkException(message)

    fun createSignatureException(message: String): MarketplaceException =
        MarketplaceDownloadException(message, trl("The plugin's signature could not be verified."))
}

/** The two icon variants the marketplace serves for a plugin. */
enum class IconTheme { DEFAULT, DARCULA }
