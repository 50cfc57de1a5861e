package com.jetbrains.toolbox.ui.views

/**
 * The tabs of a remote environment's page: its tools, its recent projects and its settings. The page opens on the tab
 * a link or the navigation names.
 */
enum class GatewayEnvironmentTab {
    Tools,
    Projects,
    Settings,
}
