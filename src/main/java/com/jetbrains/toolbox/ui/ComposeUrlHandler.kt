/*
 * Adapts the UrlHandler to Compose's UriHandler by passing each URI straight to openUrl.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.integration.UrlHandler

internal class ComposeUrlHandler(private val urlHandler: UrlHandler) : UriHandler {

    override fun openUri(uri: String) {
        urlHandler.openUrl(uri)
    }
}
