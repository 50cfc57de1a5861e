/*
 * Implements the plugins proxy so that resolving plugins for any local item always yields null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

object NoIntelliJProxy :
    IntelliJPluginsProxy {
    override fun resolveLocalPlugins(localItem: LocalFeedItem): IntelliJPluginsProxyInfo? = null
}
