/*
 * Builds the Compose UI for adding MCP servers. One card adds a remote server from a template,
 * with a title and an auth choice. Another card adds a custom stdio server and can be prefilled
 * from a pending request. A further piece edits the list of command-line arguments. Each card
 * keeps its inputs in remembered Compose state that child composables edit, and the add actions
 * read those values only when clicked.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.getUiImage
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun AvailableRemoteMcpServerCard(
  templateId: String,
  templateConfig: McpServerTemplateConfig.Remote,
) {
  Text(templateConfig.url)

  // The auth choice starts as OAuth when the template supports authorization and as Unsecured
  // otherwise, and Authorization can then change it.
  val authState = remember {
    mutableStateOf(
      if (templateConfig.supportsAuthorization) RemoteServerRequestedAuth.OAuth else RemoteServerRequestedAuth.Unsecured
    )
  }
  val titleState = remember { mutableStateOf(TextFieldValue("")) }
  Input(
    value = titleState.value,
    onValueChange = remember(titleState) { { titleState.value = it } },
    placeholder = "Title",
  )

  Authorization(
    supportsAuthorization = templateConfig.supportsAuthorization,
    supportsUnsecured = templateConfig.supportsUnsecured,
    patUrl = templateConfig.patUrl,
    authState = authState
  )

  // The click lambda is remembered on the states and templateId, so it stays the same across
  // recompositions. addRemoteServer reads the current auth and title at click time, using the
  // changeScope that changeDatabase supplies.
  IconButton(
    GenericImageKeys.add,
    onClick = changeDatabase(remember(authState, titleState, templateId) {
      { changeScope ->
        addRemoteServer(templateId, authState, titleState, changeScope)
      }
    }),
  )
}

@Composable
private fun McpServerImage(templateInfo: McpServerTemplateInfo?) {
  // When templateInfo or its image is null, the MCP logo is shown tinted with the primary text
  // color instead. Both images are sized getUnit(5).
  templateInfo?.image?.let { image ->
    Image(
      getUiImage(image),
      modifier = Modifier.size(getUnit(5))
    )
  } ?: Image(
    Statics.MCP_LOGO,
    modifier = Modifier.size(getUnit(5)),
    colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
  )
}

@Composable
private fun AddCustomStdioMcpServerCard() {
  val initialRequest = CustomStdioServerRequest.singleOrNull()
  // Every field is remembered on initialRequest, so a different request resets them. With no
  // request, the title starts as "My New Server" and the command and directory start as null.
  val titleState = remember(initialRequest) { mutableStateOf(TextFieldValue(initialRequest?.title ?: "My New Server")) }
  val workingDirectory = remember(initialRequest) { mutableStateOf(initialRequest?.workingDirectory) }
  val command = remember(initialRequest) { mutableStateOf(initialRequest?.command) }
  val arguments = remember(initialRequest) {
    initialRequest?.arguments?.toMutableStateList() ?: mutableStateListOf<UserArgumentRequest>()
  }
  val envs = remember(initialRequest) {
    // The request's env entries are copied into a state map, so edits recompose without touching
    // the request.
    mutableStateMapOf<String, String>().apply { initialRequest?.env?.let { putAll(it) } }
  }
  // The showSecrets state has no key, so it keeps its value when initialRequest changes.
  val showSecrets = remember { mutableStateOf(false) }

  // The animated border appears only when the card was prefilled from a request.
  Expandable(
    modifier = if (initialRequest != null) Modifier.animatedBorder(
      cornerRadius = islandCornerRadius
    ) else Modifier,
    header = {

    },
  ) {
    addCustomStdioMcpServerCardContent(titleState, workingDirectory, command, arguments, envs, showSecrets, initialRequest)
  }
}

@Composable
private fun ArgumentsSection(
  arguments: SnapshotStateList<UserArgumentRequest>,
  showSecrets: Boolean,
  enabled: Boolean
) {
  SpacedColumn(spacing = getUnit(1)) {
    // Because arguments is a snapshot list, adding or removing an entry recomposes this column,
    // and the new-argument row always stays last.
    arguments.forEach {
      CommandLineArgument(arguments, it, showSecrets, enabled)
    }
    NewCommandLineArgument(arguments, enabled)
  }
}

@Composable
private fun NewCommandLineArgument(
  arguments: SnapshotStateList<UserArgumentRequest>,
  enabled: Boolean,
) {
  // ValueInput and AddValueButtons share this value state. The onAdd lambda is remembered per
  // arguments list and appends through addCommandLineArgument.
  val valueState = remember { mutableStateOf(TextFieldValue("")) }

  ValueInput(valueState = valueState, enabled = enabled)
  AddValueButtons(
    valueState = valueState, enabled = enabled, onAdd = remember(arguments) {
      { argument ->
        arguments.addCommandLineArgument(argument)
      }
    }
  )
}
