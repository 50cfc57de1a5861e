package com.jetbrains.toolbox.platform.tools.actions

import com.jetbrains.toolbox.platform.actions.ActionId

/**
 * Built-in action identifiers for tools.
 */
object ToolActionIds {
    /** Open tool settings. */
    val settings: ActionId = ActionId("tool.settings")

    /** Download tool locally. */
    val downloadLocally: ActionId = ActionId("tool.download.local")

    /** Show logs. */
    val showLogs: ActionId = ActionId("tool.logs.show")

    /** Run tool as. */
    val runAs: ActionId = ActionId("tool.run.as")

    /** Toggle split mode. */
    val toggleSplitMode: ActionId = ActionId("tool.run.splitMode.toggle")

    /** Update tool. */
    val update: ActionId = ActionId("tool.update")

    /** Skip this update. */
    val skipUpdate: ActionId = ActionId("tool.update.skip")

    /** Install previously skipped update. */
    val installSkipped: ActionId = ActionId("tool.update.installSkipped")

    /** Downgrade to a lower version of the tool. */
    val downgrade: ActionId = ActionId("tool.version.downgrade")

    /** Quit running tool. */
    val quit: ActionId = ActionId("tool.quit")

    /** Force quit running tool. */
    val forceQuit: ActionId = ActionId("tool.quit.force")

    /** Uninstall this tool. */
    val uninstall: ActionId = ActionId("tool.uninstall")
}
