/*
 * Marketplace failure caused by the network. The technical message and cause go to
 * MarketplaceException, while users see a fixed translated text.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

class MarketplaceNetworkException(message: String, cause: Throwable? = null) : MarketplaceException(message, cause) {
    override val localizableMessage: LocalizableString = trl("Failed to download plugin due to network issues. Check your connection and try again.")
}
