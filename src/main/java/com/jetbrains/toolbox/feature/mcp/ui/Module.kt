/*
 * Wires the MCP feature's UI into Koin: three renderers, looked up by route name or screen class
 * name, plus a worker coroutine that shows the MCP sidebar item only while the internal mcpHub
 * setting is on.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.koin.renderer
import com.jetbrains.toolbox.ui.sidebar.SidebarItemEntity
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val mcpUiModule = module {
    renderer("mcp") {
        McpScreenRenderer(get<McpClientApplications>(), get<ToolManager>(), get<SettingsManager>())
    }

    // Registered under the screen type's fully qualified name and also bound to UiRenderer, so the
    // instance resolves either by that name or as a plain UiRenderer.
    single<UiRenderer<*>>(named(UserMcpServer::class.java.name)) { McpServerCardScreenRenderer() }.bind(UiRenderer::class)
    single<UiRenderer<*>>(named(AddServerFromTemplateScreen::class.java.name)) { AddServerFromTemplateScreenRenderer() }.bind(
        UiRenderer::class
    )

    worker("mcpUiCoroutines") {
        launch {
            val settingsManager = koinScope.get<SettingsManager>()
            registerMcpSidebarItem(settingsManager)
        }
    }
}

private suspend fun registerMcpSidebarItem(settingsManager: com.jetbrains.toolbox.settings.SettingsManager): Nothing {
    // distinctUntilChanged stops repeated emissions of the same flag from cancelling and
    // recreating the sidebar item.
    settingsManager.settings
        .map { it.internal.mcpHub }
        .distinctUntilChanged()
        .collectLatest { mcpHubEnabled ->
            if (mcpHubEnabled) {
                // The sidebar item lives only while this block runs; a new value cancels it.
                val mcpItem = change { SidebarItemEntity.new("MCP", Statics.MCP_LOGO, "mcp") }
                useEntity(mcpItem) {
                    awaitCancellation()
                }
            }
        }
    // The return type is Nothing, so this throws if the settings flow ever completes instead of
    // returning.
    error("unreachable")
}
