package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance

/** Return [ToolInstance] if the tool of this state is an [InstalledTool], null otherwise. */
internal fun ChannelState.toToolInstanceOrNull(): ToolInstance? {
    // The safe cast keeps tools that are not installed out, so only those produce an instance.
    return (tool as? InstalledTool)?.let { ToolInstance(channel, it) }
}

/** The installed tools that get shell launchers, with their launcher names. */
interface InstalledToolProvider {
  fun getInstalledTools(): List<ToolInfo>
}

class InstalledToolProviderImpl(
  private val toolManagerProvider: ToolManagerProvider,
  private val shellLauncherNameResolver: ShellLauncherNameResolver,
) : InstalledToolProvider {
  override fun getInstalledTools(): List<ToolInfo> =
    toolManagerProvider.getToolManager().model.value.values.mapNotNull { state ->
      val toolInstance = state.toToolInstanceOrNull() ?: return@mapNotNull null
      val name = shellLauncherNameResolver.resolve(toolInstance) ?: return@mapNotNull null
      ToolInfo.of(toolInstance, name)
    }
}
