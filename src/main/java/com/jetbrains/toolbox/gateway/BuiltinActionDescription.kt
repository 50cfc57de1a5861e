package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.actions.ActionDescription

/** The actions that the program itself adds to an environment's menu. */
enum class BuiltinActionId { CONNECT, DISCONNECT, RECONNECT, FORGET_PASSWORD, OPEN_SETTINGS, COLLECT_LOGS }

/** An action of the program's own, told apart from a plugin's by its [id]. */
interface BuiltinActionDescription : ActionDescription {
    val id: BuiltinActionId
}
