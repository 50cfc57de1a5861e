package com.jetbrains.toolbox.platform.tools.actions

import com.jetbrains.toolbox.platform.actions.ActionId

/**
 * Built-in action identifiers for tools.
 */
object ToolActionIds {
    /** Open tool settings. */
    val Settings: ActionId = ActionId("tool.settings")

    /** Download tool locally. */
    val DownloadLocally: ActionId = ActionId("tool.download.local")

    /** Show logs. */
    val ShowLogs: ActionId = ActionId("tool.logs.show")

    /** Run tool as. */
    val RunAs: ActionId = ActionId("tool.run.as")

    /** Toggle split mode. */
    val ToggleSplitMode: ActionId = ActionId("tool.run.splitMode.toggle")

    /** Update tool. */
    val Update: ActionId = ActionId("tool.update")

    /** Skip this update. */
    val SkipUpdate: ActionId = ActionId("tool.update.skip")

    /** Install previously skipped update. */
    val InstallSkipped: ActionId = ActionId("tool.update.installSkipped")

    /** Downgrade to a lower version of the tool. */
    val Downgrade: ActionId = ActionId("tool.version.downgrade")

    /** Quit running tool. */
    val Quit: ActionId = ActionId("tool.quit")

    /** Force quit running tool. */
    val ForceQuit: ActionId = ActionId("tool.quit.force")

    /** Uninstall this tool. */
    val Uninstall: ActionId = ActionId("tool.uninstall")
}
