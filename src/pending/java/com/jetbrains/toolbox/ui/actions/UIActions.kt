package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionId

/**
 * Actions are identified by these id strings, not by the property names. ZoomReset, for instance,
 * is "view.zoom.actual".
 */
object UIActions {
    val ZoomIn = ActionId("view.zoom.in")
    val ZoomOut = ActionId("view.zoom.out")
    val ZoomReset = ActionId("view.zoom.actual")
    val ToggleSidebar = ActionId("view.sidebar.toggle")

    val WindowMinimize = ActionId("window.minimize")
    val WindowFill = ActionId("window.fill")
    val WindowCenter = ActionId("window.center")
    val WindowLeftHalf = ActionId("window.move.left-half")
    val WindowRightHalf = ActionId("window.move.right-half")
    val WindowTopHalf = ActionId("window.move.top-half")
    val WindowBottomHalf = ActionId("window.move.bottom-half")

    val QuitApp = ActionId("app.quit")
    val CheckForUpdates = ActionId("app.check-for-updates")

    val NavigateToKitchenSink = ActionId("app.navigate-to-kitchen-sink")
    val NavigateToSettings = ActionId("app.navigate-to-settings")

    /**
     * Tools, Recents, Learn, GatewayPlugins and WhatsNew each open one fixed route through
     * navigateRouteAction.
     */
    val NavigateToTools = ActionId("app.navigate-to-tools")
    val NavigateToRecents = ActionId("app.navigate-to-recents")
    val NavigateToLearn = ActionId("app.navigate-to-learn")
    val NavigateToGatewayPlugins = ActionId("app.navigate-to-gateway-plugins")
    /**
     * Unlike the route actions, this one needs a PluginRawId in its context.
     */
    val NavigateToGatewayProvider = ActionId("app.navigate-to-gateway-provider")
    val NavigateToWhatsNew = ActionId("app.navigate-to-whats-new")

    val HelpPage = ActionId("help.homepage")
    val ReportIssue = ActionId("help.report-issue")
    val ShowLogs = ActionId("help.show-logs")
    val CollectLogs = ActionId("help.collect-logs")

    val SectionHide = ActionId("section.hide")
    /**
     * Listed in WidgetSectionMenu after the separator below Hide.
     */
    val DummyAction = ActionId("dummy.action")

    val WidgetOpenFullApp = ActionId("widget.open-full-app")
    val WidgetQuit = ActionId("widget.quit")
}
