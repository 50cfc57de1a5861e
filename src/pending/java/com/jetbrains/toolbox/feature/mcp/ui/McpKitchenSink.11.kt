package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

@Composable
private fun BoxScope.mcpServerIsland(userServer: UserMcpServer) {
  SpacedColumn(spacing = getUnit(1)) {
    mcpServerColumnContent(userServer)
  }
}

@Composable
private fun RowScope.remoteAuthButton(
  buttonText: String,
  currentAuthRequest: RemoteServerAuthRequest?,
  userServer: UserMcpServer,
) {
  // Any existing request is dropped; a new OAuth request is started only when there was none or the last one failed.
  val login = remember<ChangeScope.() -> Unit>(currentAuthRequest, userServer) {
    {
      // Read before the delete below. A pending request with no error is only deleted and not
      // replaced, so pressing the button again cancels it rather than restarting it.
      val shouldLogin = currentAuthRequest == null || currentAuthRequest.error != null
      if (currentAuthRequest != null) {
        delete(currentAuthRequest)
      }
      if (shouldLogin) {
        RemoteServerAuthRequest.new(userServer, RemoteServerRequestedAuth.OAuth)
      }
    }
  }.changeDatabase()
  Button(buttonText, primary = true, onClick = login)

  currentAuthRequest?.error?.let {
    Text("Last try: $it")
  }
}

@Composable
private fun ColumnScope.mcpServerCardContent(template: McpServerTemplate, expanded: MutableState<Boolean>) {
  SpacedRow(spacing = getUnit(1)) {
    McpServerImage(template.info)

    Text(template.templateId, fontFamily = FontFamily.Monospace)
    val title = template.info.title
    if (title != null) {
      Text(title)
    }
  }

  // A collapsed card stops after the header row, so the description, homepage link and add
  // controls are composed only while expanded.
  if (!expanded.value) return

  val description = template.info.description
  if (description != null) {
    Text(description)
  }

  val homepage = template.info.homepage
  if (homepage != null) {
    Link("Homepage", url = homepage)
  }

  when (val templateConfig = template.config) {
    is McpServerTemplateConfig.Stdio -> {
      // Keyed on the template, so the callback is rebuilt only when the template changes. The new
      // server gets a null title, leaving it without a custom title.
      val onAdd = remember<ChangeScope.(UserMcpServerConfig.StdioTemplateConfig) -> Unit>(template) {
        { stdioConfig ->
          UserMcpServer.newStdio(template.templateId, null, stdioConfig)
        }
      }.changeDatabase()

      AvailableStdioMcpServerCard(templateConfig, onAdd)
    }
    is McpServerTemplateConfig.Remote -> AvailableRemoteMcpServerCard(template.templateId, templateConfig)
  }
}

@Composable
private fun RowScope.stdioParameterRow(
  parameterName: String,
  parameter: DxtUserConfigParameter,
  value: SnapshotStateList<UserMcpConfigArgument>,
) {
  Text(parameterName, fontFamily = FontFamily.Monospace)
  UserConfigParameter(parameter, value)
}

private fun onStdioWorkingDirectoryChanged(workingDirectory: MutableState<UserMcpConfigArgument?>, argument: UserMcpConfigArgument) {
  workingDirectory.value = argument
}

private fun onCustomTitleChanged(title: MutableState<TextFieldValue>, newTitle: TextFieldValue) {
  title.value = newTitle
}

private fun onRemoteTitleChanged(title: MutableState<TextFieldValue>, newTitle: TextFieldValue) {
  title.value = newTitle
}

private fun setArgumentFromPicker(
  argumentState: SnapshotStateList<UserMcpConfigArgument>,
  newArg: UserMcpConfigArgument,
) {
  // Clearing first keeps exactly one argument in the list, so a new pick replaces the previous
  // value instead of adding to it.
  argumentState.clear()
  argumentState += newArg
}

private fun setArgumentFromField(
  argumentState: SnapshotStateList<UserMcpConfigArgument>,
  newArg: UserMcpConfigArgument,
) {
  argumentState.clear()
  argumentState += newArg
}

private fun onUseProjectPathChanged(
  onChange: (UserMcpConfigArgument) -> Unit,
  useProjectPath: MutableState<Boolean>,
  newUseProjectPath: Boolean,
) {
  useProjectPath.value = newUseProjectPath
  // Only switching on sends an argument. Switching off sends nothing, and the previous project
  // path argument stays until the path field is edited.
  if (useProjectPath.value) {
    onChange(UserMcpConfigArgument.ProjectPathArgument(""))
  }
}

private fun onInputPathChanged(
  onChange: (UserMcpConfigArgument) -> Unit,
  inputPathState: MutableState<String>,
  useProjectPathState: MutableState<Boolean>,
  inputPath: String,
): String {
  inputPathState.value = inputPath
  // While the project path is used, typed text is kept in state but not reported.
  if (!useProjectPathState.value) {
    onChange(UserMcpConfigArgument.ValueArgument(inputPath))
  }
  return inputPath
}

private fun customCommandChanged(command: MutableState<String>, newCommand: String): String {
  command.value = newCommand
  return newCommand
}

private fun customWorkingDirectoryChanged(
  workingDirectory: MutableState<UserMcpConfigArgument?>,
  arg: UserMcpConfigArgument,
) {
  workingDirectory.value = arg
}

private fun ChangeScope.createRemoteServer(
  templateId: String,
  authType: MutableState<RemoteServerRequestedAuth>,
  remoteTitle: MutableState<TextFieldValue>,
) {
  val title = remoteTitle.value.text
  // A blank or whitespace-only title is stored as null.
  val server = UserMcpServer.newRemote(templateId, title.ifBlank { null })
  // Made in the same change as the server, so a new remote server always starts with an auth
  // request of the chosen type.
  RemoteServerAuthRequest.new(server, authType.value)
}
