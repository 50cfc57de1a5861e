package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.notifications.IntelliJRequest
import com.jetbrains.toolbox.tools.model.IntelliJStatusJson
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.serialization.builtins.serializer

/** Asks a running IDE for its status. */
class ToolStatusRequest(toolInstance: ToolInstance) :
    IntelliJRequest<IntelliJStatusJson>(toolInstance, "status", IntelliJStatusJson.serializer())

/** Asks a running IDE to exit. */
class ShutdownRequest(toolInstance: ToolInstance) :
    IntelliJRequest<Unit>(toolInstance, "shutdown", Unit.serializer())
