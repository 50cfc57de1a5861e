/*
 * Holds the shared action identifiers, each an ActionId built from a dotted string whose first
 * segment groups it as view, window, app, help, section, dummy or widget. Action builders such as
 * the navigation and section-hide factories, and menus such as WidgetSectionMenu, refer to these
 * same instances, so an action and its menu entry meet on one id. Each string is distinct from the
 * others.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionId

object UIActions {
    val zoomIn = ActionId("view.zoom.in")
    val zoomOut = ActionId("view.zoom.out")
    /**
     * The property is named zoomReset but its id string is "view.zoom.actual", so code that looks
     * up by string must use the latter.
     */
    val zoomReset = ActionId("view.zoom.actual")
    val toggleSidebar = ActionId("view.sidebar.toggle")

    val windowMinimize = ActionId("window.minimize")
    val windowFill = ActionId("window.fill")
    val windowCenter = ActionId("window.center")
    val windowLeftHalf = ActionId("window.move.left-half")
    val windowRightHalf = ActionId("window.move.right-half")
    val windowTopHalf = ActionId("window.move.top-half")
    val windowBottomHalf = ActionId("window.move.bottom-half")

    val quitApp = ActionId("app.quit")
    val checkForUpdates = ActionId("app.check-for-updates")

    val navigateToKitchenSink = ActionId("app.navigate-to-kitchen-sink")
    val navigateToSettings = ActionId("app.navigate-to-settings")

    val navigateToTools = ActionId("app.navigate-to-tools")
    val navigateToRecents = ActionId("app.navigate-to-recents")
    val navigateToLearn = ActionId("app.navigate-to-learn")
    val navigateToGatewayPlugins = ActionId("app.navigate-to-gateway-plugins")
    val navigateToGatewayProvider = ActionId("app.navigate-to-gateway-provider")
    val navigateToWhatsNew = ActionId("app.navigate-to-whats-new")

    val helpPage = ActionId("help.homepage")
    val reportIssue = ActionId("help.report-issue")
    val showLogs = ActionId("help.show-logs")
    val collectLogs = ActionId("help.collect-logs")

    val sectionHide = ActionId("section.hide")
    val dummyAction = ActionId("dummy.action")

    val widgetOpenFullApp = ActionId("widget.open-full-app")
    val widgetQuit = ActionId("widget.quit")
}
