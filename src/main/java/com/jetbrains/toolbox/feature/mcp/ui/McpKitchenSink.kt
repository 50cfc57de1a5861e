/*
 * Renders a Compose panel for inspecting and editing MCP state: the builtin server and its auth
 * tokens, detected client applications, stored OAuth data, configured user servers with their host
 * links, and templates that can still be added. Data is read from database entities through calls
 * such as all() while the UI composes, so each recomposition shows what the database currently
 * holds. Every write is a ChangeScope block wrapped by changeDatabase and used as a click handler;
 * these blocks create servers, auth requests and configuration requests, or delete entities. The
 * add-server forms keep their input in remembered Compose state, which becomes entities only when
 * the add button's change block runs and reads those states.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationConfigurationRequest
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.server.BuiltInMcpServerState
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServer
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.oauth.internal.DynamicOAuthClient
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.gateway.Island
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Alert
import org.jetbrains.crystal.AlertType
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.ShowSecretToggle
import org.jetbrains.crystal.Text
import org.jetbrains.crystal.TextButton
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Lays out the sections in a fixed order inside one Island. Only the applications section needs a
 * value from outside; every other section queries its entities on its own.
 */
@Composable
internal fun McpKitchenSink(mcpClientApplications: McpClientApplications) {
  Island {
    SpacedColumn(getUnit(1)) {
      BuiltinMcpServerState()

      Applications(mcpClientApplications)

      DynamicOAuthClients()

      OAuthAuthorizations()

      McpServers()

      AvailableMcpServers()
    }
  }
}

@Composable
private fun BuiltinMcpServerState() {
  // Coroutines launched from this section run in the Rhizome context
  val ctx = LocalRhizomeContext.current
  // The factory lambda makes the Rhizome context the context of this scope, so coroutines launched
  // from the section's buttons run in it. Compose cancels the scope when this composable leaves
  // composition.
  val cs = rememberCoroutineScope { ctx }
  // Read on each composition.
  val server = BuiltinMcpServer.singleOrNull()
  // Plain remember, not rememberSaveable, so the section opens collapsed again whenever it
  // re-enters composition.
  var expanded by remember { mutableStateOf(false) }

  CollapsibleSection(
    {
      // The header slot is composed even while the section is collapsed, so the registration
      // status stays visible without expanding.
      Text(if (server != null) "Registered" else "Not registered")
    },
    "Builtin MCP server state",
    expanded = expanded,
    onHeaderClick = { expanded = !expanded }
  ) {
    SpacedColumn(getUnit(1)) {
      Text("Registered: ${server != null}")
      // The body takes the coroutine scope created above so its register button can launch work in
      // the Rhizome context.
      BuiltinMcpServerStateSection(server, cs)
    }
  }
}

@Composable
private fun Applications(mcpClientApplications: McpClientApplications) {
  // Same collapse handling as the builtin server section; the empty header slot means nothing
  // shows while collapsed.
  var expanded by remember { mutableStateOf(false) }

  CollapsibleSection(
    {},
    "Applications",
    expanded = expanded,
    onHeaderClick = { expanded = !expanded }
  ) {
    applicationsContent(mcpClientApplications)
  }
}

@Composable
private fun DynamicOAuthClients() {
  SpacedRow(getUnit(1)) {
    Text("Dynamic OAuth clients:")
    // Always enabled, and there is no confirmation step: one click runs clearAll for every dynamic
    // OAuth client in a single change block.
    Button(
      text = "Delete All",
      onClick = changeDatabase {
        DynamicOAuthClient.clearAll()
      }
    )
  }
}

@Composable
private fun OAuthAuthorizations() {
  SpacedRow(getUnit(1)) {
    Text("OAuth authorizations:")
    // Same pattern as the dynamic clients row, applied to stored OAuth authorizations.
    Button(
      text = "Delete All",
      onClick = changeDatabase {
        OAuthAuthorization.clearAll()
      }
    )
  }
}

@Composable
private fun McpServers() {
  Text("MCP Servers")
  // Queries all user servers on each composition and draws one card per server, in the order the
  // query returns them.
  for (userServer in UserMcpServer.all()) {
    McpServer(userServer)
  }
}

@Composable
private fun McpServer(userServer: UserMcpServer) {
  // The black one-dp border marks configured servers, which sets them apart from the borderless
  // template cards further down.
  Island(Modifier.border(1.dp, Color.Black)) {
    mcpServerIsland(userServer)
  }
}

@Composable
private fun RemoteAuthConfig(userServer: UserMcpServer) {
  val authConfig = userServer.remoteServerAuthConfig
  // The checks run in a fixed order. With no auth config the text is not configured. An OAuth
  // authorization wins over an access token. Within OAuth, a failure is shown in place of the
  // issue time. Otherwise an access token secret shows its account id, and a config with neither
  // is reported as Unsecured.
  val authConfigString = if (authConfig == null) {
    "<not configured>"
  } else {
    val oAuthAuthorization = authConfig.oAuthAuthorization
    if (oAuthAuthorization != null) {
      "OAuth, ${oAuthAuthorization.failure?.toString() ?: oAuthAuthorization.issuedAt.toString()}"
    } else {
      val accessTokenSecret = authConfig.accessTokenSecret
      if (accessTokenSecret != null) "Token, ${accessTokenSecret.accountId}" else "Unsecured"
    }
  }

  // The label depends on the current request: none gives Log in, a request with no error is still
  // pending and gives Cancel, and a failed request gives Retry. remoteAuthButton uses the same
  // cases to decide what its click does.
  val currentAuthRequest = RemoteServerAuthRequest.currentAuthRequest(userServer)
  val buttonText = when {
    currentAuthRequest == null -> "Log in"
    currentAuthRequest.error == null -> "Cancel"
    else -> "Retry"
  }

  Text("Authentication: $authConfigString")
  SpacedRow(getUnit(1)) {
    remoteAuthButton(buttonText, currentAuthRequest, userServer)
  }
}
// Lists each MCP client application with its controls and state.
@Composable
private fun CollapsibleColumnScope.applicationsContent(mcpClientApplications: McpClientApplications) {
    // Keying remember on the applications object keeps the same lambda instance across
    // recompositions. Detection is only scheduled here, directly and not through a change block,
    // so results appear when the entities change.
    Button(onClick = remember(mcpClientApplications) { { mcpClientApplications.scheduleDetection() } }) { Text("Detect Now") }
    // Sorting by eid gives a stable order, and key(eid) ties each row's remembered state to its
    // application, so adding or removing an application does not shift state between rows.
    for (application in McpClientApplication.all().sortedBy { it.eid }) {
        key(application.eid) {
            VSpacer(1.unit)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                Image(application.image(), modifier = Modifier.size(6.unit))
                HSpacer(1.unit)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        DeleteEntityButton(application)
                        HSpacer(1.unit)
                        Text(application.handler.toString(), fontFamily = FontFamily.Monospace)
                        HSpacer(1.unit)
                        Text(application.name())
                    }
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        Text("State:")
                        HSpacer(1.unit)
                        Text(application.state.toString(), fontFamily = FontFamily.Monospace)
                        HSpacer(1.unit)
                        // The button is disabled while a configuration request exists for this
                        // application. A click creates one, which keeps the button disabled until
                        // that request entity is gone.
                        val enabled = McpClientApplicationConfigurationRequest.currentRequest(application) == null
                        // The action is remembered per application so the same ChangeScope lambda
                        // reaches changeDatabase on every recomposition.
                        val changeAction = remember(application) {
                            { changeScope: ChangeScope ->
                                createApplicationRequest(application, changeScope)
                            }
                        }
                        Button(changeDatabase(changeAction), enabled = enabled) { Text("Change") }
                    }
                }
            }
        }
    }
}
@Composable
private fun AddCustomRemoteMcpServerCard() {
    // These four states hold the whole form until the add button reads them. The auth kind starts
    // as OAuth, which matches index 0 that Authorization selects first, and the transport starts
    // as streamable HTTP.
    val titleState = rememberSaveable { mutableStateOf(TextFieldValue()) }
    val urlState = rememberSaveable { mutableStateOf(TextFieldValue()) }
    val authState = rememberSaveable { mutableStateOf<RemoteServerRequestedAuth>(RemoteServerRequestedAuth.OAuth) }
    val transportState = rememberSaveable { mutableStateOf(McpRemoteServerTransport.SHTTP) }

    Expandable(header = { Text("Add custom remote MCP server") }) {
        Input(
            value = titleState.value,
            onValueChange = { titleState.value = it },
            label = "Title",
        )
        Input(
            value = urlState.value,
            onValueChange = { urlState.value = it },
            label = "URL",
        )
        Field(label = { Text("Transport") }) {
            ToggleButtonGroup(
                items = listOfNotNull(
                    ToggleButtonItem(McpRemoteServerTransport.SHTTP, "Streamable HTTP"),
                    ToggleButtonItem(McpRemoteServerTransport.SSE, "SSE")
                ),
                selected = transportState.value,
                onSelectedChange = { transportState.value = it }
            )
        }
        Authorization(
            supportsAuthorization = true,
            supportsUnsecured = true,
            authState = authState
        )
        // The click builds nothing from the current values; addCustomRemoteServer reads all four
        // states when the change block runs. The fields are not cleared afterwards, so pressing
        // again uses the same input.
        IconButton(
            icon = GenericImageKeys.Add,
            onClick = changeDatabase {
                addCustomRemoteServer(authState, titleState, urlState, transportState)
            }
        )
    }
}

@Composable
private fun Authorization(
    supportsAuthorization: Boolean,
    supportsUnsecured: Boolean,
    patUrl: String? = null,
    authState: MutableState<RemoteServerRequestedAuth>,
) {
    // Tracks which toggle is chosen as an index: 0 is OAuth, 1 is access token and 2 is unsecured.
    // It always starts at 0, so callers seed authState with OAuth to keep the two in agreement.
    val authKindState = rememberSaveable { mutableStateOf<Int>(0) }
    val accessTokenState = rememberSaveable { mutableStateOf(TextFieldValue()) }

    Field(
        label = { Text("Authorization") },
    ) {
        // The flags only change labels, not whether an item can be picked. A false
        // supportsAuthorization adds " (forced)" to both the OAuth and access token items, and a
        // false supportsUnsecured adds it to Unsecured. Both callers pass true, so no suffix
        // appears.
        ToggleButtonGroup(
            items = listOfNotNull(
                ToggleButtonItem(
                    0,
                    "OAuth${if (supportsAuthorization) "" else " (forced)"}",
                ),
                ToggleButtonItem(
                    1,
                    "Access token${if (supportsAuthorization) "" else " (forced)"}",
                ),
                ToggleButtonItem(
                    2,
                    "Unsecured${if (supportsUnsecured) "" else " (forced)"}",
                ),
            ),
            selected = authKindState.value,
            onSelectedChange = {
                authKindState.value = it
                authState.value = when (it) {
                    0 -> {
                        RemoteServerRequestedAuth.OAuth
                    }

                    1 -> {
                        RemoteServerRequestedAuth.AccessToken(accessTokenState.value.text)
                    }

                    2 -> {
                        RemoteServerRequestedAuth.Unsecured
                    }

                    else -> {
                        // Only reachable if an index other than the three listed items is ever
                        // selected.
                        error("Unknown auth kind: ${authKindState.value}")
                    }
                }
            }
        )
    }

    // Extra input under the toggle depends on the kind: nothing for OAuth, a token field for
    // access token, and a warning for unsecured.
    when (authKindState.value) {
        0 -> Unit
        1 -> {
            // Each keystroke updates both the field and authState, so authState always carries the
            // latest token text without a separate save step.
            Input(
                value = accessTokenState.value,
                label = "Access token",
                modifier = Modifier.fillMaxWidth(),
                onValueChange = {
                    accessTokenState.value = it
                    authState.value = RemoteServerRequestedAuth.AccessToken(it.text)
                },
            )
        }

        2 -> {
            Alert(
                modifier = Modifier.fillMaxWidth(),
                title = "Warning",
                description = "Unauthenticated access may expose private data",
                icon = GenericImageKeys.Warning,
                type = AlertType.Warning,
            )
        }
    }
}

@Composable
private fun Expandable(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Not saveable, so the section opens collapsed again whenever it re-enters composition.
    val expanded = remember { mutableStateOf(false) }
    // The click target is the whole row, header and content together. Taps that no interactive
    // child consumes toggle the section.
    Row(
        modifier = modifier.fillMaxHeight().clickable(onClick = {
            expanded.value = !expanded.value
        }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the header and content all remaining width, which pushes the arrow icon
        // to the far end of the row.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            header()
            if (expanded.value) {
                content()
            }
        }
        Icon(
            key = if (expanded.value) GenericImageKeys.CollapseArrow else GenericImageKeys.ExpandArrow,
        )
    }
}

@Composable
private fun DeleteEntityButton(e: Entity) {
    IconButton(
        icon = GenericImageKeys.Close,
        onClick = changeDatabase { delete(e) })
}
@Composable
private fun Argument(argument: UserMcpConfigArgument?) {
    // Maps each argument kind to a display string. For example, ProjectPathArgument with suffix
    // "/src" shows as <project_path>/src, while a value argument shows its raw value.
    val text = when (argument) {
        null -> "<null>"
        is UserMcpConfigArgument.ValueArgument -> argument.value
        is UserMcpConfigArgument.ProjectPathArgument -> "<project_path>${argument.suffix}"
        is UserMcpConfigArgument.KeychainSecretArgument -> "<keychain_secret ${argument.secretId}>"
    }
    Text(text = text, fontFamily = FontFamily.Monospace)
}

@Composable
private fun AvailableMcpServers() {
    Text("Available MCP Servers")

    // Only templates the user has not configured a server for yet
    val availableServers = McpServerTemplate.all()
        .filter { UserMcpServer.userMcpServer(it.templateId) == null }

    for (server in availableServers) {
        AvailableMcpServerCard(server)
    }

    // The two custom-server forms are always shown after the template cards, however many
    // templates remain.
    AddCustomStdioMcpServerCard()
    AddCustomRemoteMcpServerCard()
}

@Composable
private fun AvailableMcpServerCard(template: McpServerTemplate) {
    // Each card owns its expanded flag. The flag is passed down so mcpServerCardContent can stop
    // after the header row while collapsed.
    val expanded = remember { mutableStateOf(false) }
    SpacedColumn(
        spacing = getUnit(1),
        modifier = Modifier
            .cursor(PointerIcon.Hand)
            .clickable(
                onClick = { expanded.value = !expanded.value }
            )
            .fillMaxWidth()
            .padding(horizontal = getUnit(1), vertical = getUnit(1)),
    ) {
        mcpServerCardContent(template, expanded)
    }
}

@Composable
private fun AvailableStdioMcpServerCard(
    templateConfig: McpServerTemplateConfig.Stdio,
    onAdd: (UserMcpServerConfig.StdioTemplateConfig) -> Unit,
) {
    // Editable argument lists, pre-filled with each parameter's default values
    val userArguments: Map<String, SnapshotStateList<UserMcpConfigArgument>> = remember {
        templateConfig.parameters
            .mapValues { (_, parameter) ->
                parameter.default
                    .map {
                        UserMcpConfigArgument.ValueArgument(
                            value = it
                        )
                    }
                    .toMutableStateList()
            }
    }
    Text("Config:")
    // Starts with no working directory. PathInput replaces it with a project path or a typed path.
    val workingDirectory = remember { mutableStateOf<UserMcpConfigArgument?>(null) }
    PathInput(
        label = "Working directory",
        description = null,
        argument = workingDirectory.value,
        onChange = { argument ->
            workingDirectory.value = argument
        },
    )
    for ((parameterName, parameter) in templateConfig.parameters) {
        // userArguments was built from this same parameters map, so each name normally has an
        // entry.
        val value = userArguments[parameterName] ?: continue
        SpacedRow(spacing = getUnit(1)) {
            Text(text = parameterName)
            Text(text = parameter.title)
            // The values are only displayed here, one Argument per list entry.
            for (argument in value) {
                Argument(argument)
            }
        }
    }
    IconButton(
        icon = GenericImageKeys.add,
        onClick = {
            onAdd(
                UserMcpServerConfig.StdioTemplateConfig(
                    workingDirectory = workingDirectory.value,
                    parameters = userArguments.mapValues { (_, value) -> value.toList() }
                )
            )
        }
    )
}
@Composable
private fun UserConfigParameter(
    parameter: DxtUserConfigParameter,
    argumentState: SnapshotStateList<UserMcpConfigArgument>,
) {
    if (parameter.multiple) {
        // TODO: support multiple values
    }
    // Only the first entry is read, so a list holding several arguments shows just its first.
    val argument = argumentState.firstOrNull()

    when (parameter.type) {
        DxtUserConfigParameterType.STRING -> {
            TODO(parameter.type.toString())
        }

        DxtUserConfigParameterType.NUMBER -> {
            TODO(parameter.type.toString())
        }

        DxtUserConfigParameterType.BOOLEAN -> {
            TODO(parameter.type.toString())
        }

        // Picking a path replaces the whole list with that single argument, and a null choice
        // leaves the list empty.
        DxtUserConfigParameterType.DIRECTORY -> {
            PathInput(
                parameter.title,
                parameter.description,
                argument = argument,
                onChange = {
                    argumentState.clear()

                    if (it != null) {
                        argumentState.add(it)
                    }
                })
        }

        DxtUserConfigParameterType.FILE -> {
            PathInput(
                parameter.title,
                parameter.description,
                argument = argument,
                onChange = {
                    argumentState.clear()

                    if (it != null) {
                        argumentState.add(it)
                    }
                })
        }
    }
}

@Composable
private fun PathInput(
    label: String,
    description: String? = null,
    enabled: Boolean = true,
    argument: UserMcpConfigArgument?,
    onChange: (UserMcpConfigArgument?) -> Unit
) {
    val i18n = LocalI18n.current
    // Keyed on argument, so both local states are rebuilt whenever the caller passes a different
    // argument. The checkbox starts checked exactly when that argument is a project path.
    var useProjectPath by remember(argument) { mutableStateOf(argument is UserMcpConfigArgument.ProjectPathArgument) }
    // Only a value argument supplies starting text; a project path or null starts the field empty.
    var inputPath by remember(argument) { mutableStateOf((argument as? UserMcpConfigArgument.ValueArgument)?.value ?: "") }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Checkbox(
            label = "Use project path",
            checked = useProjectPath,
            enabled = enabled,
            onCheckedChange = {
                useProjectPath = it

                if (useProjectPath) {
                    onChange(UserMcpConfigArgument.ProjectPathArgument(""))
                }
            })

        // This call takes a different parameter list and resolves to the imported form PathInput,
        // not to this function. The field is disabled while the project path is in use.
        PathInput(
            inputPath,
            {
                // Typing always updates the local text, but only reaches the caller when the
                // project path is off. The lambda returns the path as its result.
                inputPath = it

                if (!useProjectPath) {
                    onChange(UserMcpConfigArgument.ValueArgument(inputPath))
                }
                inputPath
            },
            i18n.tr("Select\u2026"),
            enabled = enabled && !useProjectPath,
            label = label,
            description = description
        )
    }
}
@Composable
private fun AvailableRemoteMcpServerCard(
  templateId: DxtServerId,
  templateConfig: McpServerTemplateConfig.Remote,
) {
  // The template's URL is fixed and shown only as plain text.
  Text(templateConfig.url)

  // Defaults to OAuth. Unkeyed, so the user's later
  // choice is kept across recompositions.
  val authState = remember {
    // Unkeyed remember, so the OAuth default applies only on first composition and a later choice
    // made through Authorization stays in place.
    mutableStateOf<RemoteServerRequestedAuth>(
      RemoteServerRequestedAuth.OAuth
    )
  }
  val titleState = remember { mutableStateOf(TextFieldValue("")) }
  Input(
    value = titleState.value,
    onValueChange = remember(titleState) { { titleState.value = it } },
    placeholder = "Title",
  )

  Authorization(
    supportsAuthorization = true,
    supportsUnsecured = true,
    authState = authState
  )

  // Remembered on the two state objects and the template id. createRemoteServer reads the current
  // title and auth when the block runs, not when the lambda is made.
  IconButton(
    GenericImageKeys.add,
    onClick = changeDatabase(remember(authState, titleState, templateId) {
      { changeScope: ChangeScope ->
        changeScope.createRemoteServer(templateId, authState, titleState)
      }
    }),
  )
}

@Composable
private fun McpServerImage(templateInfo: McpServerTemplateInfo?) {
  // Uses the template's own image when there is one. Otherwise it falls back to the MCP logo,
  // tinted with the primary text color so it matches the theme.
  templateInfo?.image?.let { image ->
    Image(
      image,
      modifier = Modifier.size(getUnit(5))
    )
  } ?: Image(
    Statics.MCP_LOGO,
    modifier = Modifier.size(getUnit(5)),
    colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
  )
}

@Composable
private fun Argument(argument: UserArgumentRequest, showSecrets: Boolean) {
    when (argument) {
        is UserArgumentRequest.ValueArgumentRequest -> {
            // A secret shows as a fixed eight asterisks whatever its length, so the mask gives no
            // hint of the value's size.
            if (argument.isSecret && !showSecrets) {
                Text("********")
            } else {
                Text(argument.value, fontFamily = FontFamily.Monospace)
            }
        }
            is UserArgumentRequest.ProjectPathArgumentRequest -> {
                // A project path request shows its suffix after the placeholder, the same way as
                // the stored project path arguments.
                Text("<project_path>${argument.suffix}", fontFamily = FontFamily.Monospace)
            }
        }
    }

@Composable
private fun ValueInput(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The field is bound straight to the shared state, which AddValueButtons reads and clears.
    Input(
        value = valueState.value,
        modifier = modifier,
        onValueChange = { valueState.value = it },
        placeholder = "Value",
        enabled = enabled,
    )
}

@Composable
private fun AddValueButtons(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean,
    onAdd: (UserArgumentRequest) -> Unit
) {
    // Each button trims the field text, hands a request to onAdd and then empties the field. For
    // example "  /tmp  " becomes a value request for "/tmp". An empty field still produces a
    // request with an empty value.
    SpacedRow(spacing = 1.unit) {
        Button(
            "New Secret Value",
            enabled = enabled,
            onClick = {
                onAdd(UserArgumentRequest.ValueArgumentRequest(valueState.value.text.trim(), isSecret = true))
                valueState.value = TextFieldValue("")
            },
        )
        Button(
            "New Value",
            enabled = enabled,
            onClick = {
                onAdd(UserArgumentRequest.ValueArgumentRequest(valueState.value.text.trim()))
                valueState.value = TextFieldValue("")
            }
        )
        // The trimmed text becomes the project path suffix, so typing "/src" yields a request
        // shown as <project_path>/src.
        Button(
            "New Project Path",
            enabled = enabled,
            onClick = {
                onAdd(UserArgumentRequest.ProjectPathArgumentRequest(valueState.value.text.trim()))
                valueState.value = TextFieldValue("")
            }
        )
    }
}
@Composable
private fun RowScope.errorText(state: BuiltInMcpServerState) {
  // The cast requires an Error state and throws ClassCastException for any other;
  // BuiltinMcpServerStateSection checks is Error before calling this.
  Text((state as BuiltInMcpServerState.Error).exceptionMessage)
}

private fun ChangeScope.clearBuiltinAuths() {
  // Deletes every builtin auth in the one change block the caller runs.
  BuiltinMcpServerAuth.all().forEach { deleteBuiltinAuth(it) }
}

private fun ChangeScope.deleteBuiltinAuth(auth: BuiltinMcpServerAuth) {
  delete(auth)
}
// This part shows the builtin MCP server section of the kitchen sink: the server
// error message, two action buttons, and the list of auth tokens with their copy
// and connection details. It also holds a helper that creates a configuration request.
@Composable
private fun CollapsibleColumnScope.BuiltinMcpServerStateSection(builtinMcpServer: BuiltinMcpServer?, scope: CoroutineScope) {
    // A missing server yields a null state, so no error message is shown.
    val builtinMcpServerState = builtinMcpServer?.state
    if (builtinMcpServerState is BuiltInMcpServerState.Error) {
        ErrorMessage { Row { errorText(builtinMcpServerState) } }
    }
    // sortedBy with a nullable key puts auths with a null client name first.
    val auths = BuiltinMcpServerAuth.all().sortedBy { it.clientName }
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = { scope.launch { BuiltinMcpServerTransientRegistration()() } },
            primary = true
        ) {
            Text("Register transient auth")
        }
        HSpacer(1.unit)
        Button(
            onClick = changeDatabase { clearBuiltinAuths() },
            enabled = !auths.isEmpty(),
            danger = true
        ) {
            Text("Delete all auths")
        }
    }
    for (auth in auths) {
        // Keyed by the auth entity, so each row's state follows its auth when others are added or
        // deleted.
        key(auth) {
            VSpacer(1.unit)
            Row {
                val accessToken = auth.accessToken
                IconButton(
                    GenericImageKeys.Delete,
                    onClick = changeDatabase { deleteBuiltinAuth(auth) }
                )
                // The lambda returns the token read during this composition, which is the same one
                // the row displays.
                CopyToClipboardButton(
                    "Copy auth token",
                    size = defaultIconContainerSize,
                    imageSize = defaultIconSize
                ) { accessToken }
                HSpacer(1.unit)
                Text(accessToken, fontFamily = FontFamily.Monospace)
                auth.clientName?.let { clientName ->
                    HSpacer(1.unit)
                    Text(clientName)
                }
                HSpacer(1.unit)
                // Counts the sessions that McpServerSession links to this auth; the count updates
                // on recomposition.
                Text("Connections: ${McpServerSession.serverSessions(auth).size}")
            }
        }
    }
}

private fun createApplicationRequest(application: McpClientApplication, changeScope: ChangeScope) {
    // with(changeScope) gives new its ChangeScope receiver, because entities are created only
    // inside a change block.
    with(changeScope) { McpClientApplicationConfigurationRequest.new(application) }
}
private fun deleteServer(userServer: UserMcpServer, changeDatabase: ChangeScope) {
  // Deletes the server entity through the scope supplied by changeDatabase at click time.
  changeDatabase.delete(userServer)
}

private fun setServerActive(userServer: UserMcpServer, changeDatabase: ChangeScope, active: Boolean) {
  // setActive needs the ChangeScope receiver, which with supplies.
  with(changeDatabase) { userServer.setActive(active) }
}

@Composable
private fun RowScope.StdioWorkingDirectoryRow(userServerConfig: UserMcpServerConfig) {
  Text("Working directory:")
  // The cast requires a StdioConfig; the caller reaches this only from that branch of
  // McpServerContent.
  Argument((userServerConfig as UserMcpServerConfig.StdioConfig).workingDirectory)
}

@Composable
private fun RowScope.CommandLineRow(userServerConfig: UserMcpServerConfig) {
  Text("Command line:")
  Text((userServerConfig as UserMcpServerConfig.StdioConfig).command, fontFamily = FontFamily.Monospace)
  // After the cast above, userServerConfig is smart-cast to StdioConfig, so commandArguments can
  // be read without another cast.
  userServerConfig.commandArguments.forEach {
    Argument(it)
  }
}

@Composable
private fun RowScope.WorkingDirectoryRow(userServerConfig: UserMcpServerConfig) {
  Text("Working directory:")
  // The cast requires a StdioTemplateConfig, which is the only branch that calls this.
  Argument((userServerConfig as UserMcpServerConfig.StdioTemplateConfig).workingDirectory)
}

@Composable
private fun RowScope.ParameterRow(parameterName: String, argumentValues: List<UserMcpConfigArgument>) {
  Text("$parameterName = ", fontFamily = FontFamily.Companion.Monospace)
  // The values stack vertically, indented after the name, so a parameter with several arguments
  // lists one per line.
  SpacedColumn(1.unit, modifier = Modifier.padding(start = 1.unit)) {
    argumentValues.forEach {
      Argument(it)
    }
  }
}


@Composable
private fun RowScope.ArgumentRow(name: String, value: UserMcpConfigArgument) {
  Text("$name =", fontFamily = FontFamily.Monospace)
  Argument(value)
}

// Shows configuration and connection state of a host link, plus the host's project and client details.
@Composable
private fun RowScope.HostLinkDetails(hostLink: McpHostServerLink) {
  val clientConnection = hostLink.clientConnection
  // With no client connection yet, a host error means configuration failed; otherwise the link is
  // still being configured.
  if (clientConnection == null) {
    val hostError = hostLink.error
    if (hostError != null) {
      Text("Configuration: $hostError")
    } else {
      Text("Configuring...")
    }
  } else {
    Column {
      val errorMessage = clientConnection.error
      // A connection error comes first. Without one, a client found for this connection counts as
      // connected, and no client yet as connecting.
      if (errorMessage != null) {
        Text("Connection: ${errorMessage}")
      } else {
        if (McpClient.getClient(clientConnection) != null) {
          Text("Connection: Connected")
        } else {
          Text("Connection: Connecting")
        }
      }
      // Any captured error output is shown indented in monospace beneath the status.
      clientConnection.errorOutput?.asString()?.let {
        Text(it, modifier = Modifier.padding(start = 3.unit), fontFamily = FontFamily.Monospace)
      }
    }
  }
  val host = hostLink.host
  // The project id appears only when the host has one.
  host.projectId?.let {
    Text(it.value)
  }
  // Session details appear only when the host has a server session: the client's name and version
  // when reported, and a proxy marker for stdio proxies.
  McpServerSession.serverSession(host)?.let {
    it.session.clientVersion?.let {
      Text("${it.name} ${it.version}")
    }
    if (it.isStdioProxy) {
      Text("(proxy)")
    }
  }
}
@Composable
private fun ColumnScope.McpServerContent(userServer: UserMcpServer) {
    val spacingUnit = getUnit(1)

    Row {
        val serverTemplateId = userServer.serverTemplateId
        // A server with no template id is custom, and no template lookup runs for it.
        // McpServerImage then gets null and shows the fallback logo.
        val custom = serverTemplateId == null
        val template = if (custom) null else userServer.findTemplate()
        McpServerImage(template?.info)

        Row(
            modifier = Modifier.alignByBaseline(),
            horizontalArrangement = Arrangement.spacedBy(spacingUnit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                icon = GenericImageKeys.delete,
                onClick = changeDatabase { deleteServer(userServer, this) }
            )

            if (serverTemplateId == null) {
                Text("Custom server")
            } else {
                Text(serverTemplateId.value, fontFamily = FontFamily.Monospace)
            }

            val title = userServer.title
            if (title != null) {
                Text(title)
            } else {
                Text("Untitled", fontStyle = FontStyle.Italic)
            }

            // The toggle shows isActive. changeDatabase wraps a lambda that takes the new Boolean,
            // so the chosen state is written inside a change block.
            Toggle(
                checked = userServer.isActive,
                onCheckedChange = changeDatabase { active: Boolean -> setServerActive(userServer, this, active) }
            )
        }
    }

    Column {
        Text("User Config")

        // Each config kind shows different rows. Template stdio shows its working directory and
        // parameters, a plain stdio config shows its command line and environment, and the remote
        // kinds show auth, with the URL and transport shown only for a custom remote.
        when (val cfg = userServer.serverConfig) {
            is UserMcpServerConfig.StdioTemplateConfig -> {
                SpacedRow(spacingUnit) {
                    WorkingDirectoryRow(cfg)
                }
                for ((k, v) in cfg.parameters) {
                    SpacedRow(spacingUnit) {
                        ParameterRow(k, v)
                    }
                }
            }

            is UserMcpServerConfig.StdioConfig -> {
                SpacedRow(spacingUnit) {
                    StdioWorkingDirectoryRow(cfg)
                }
                SpacedRow(spacingUnit) {
                    CommandLineRow(cfg)
                }
                val env = cfg.env
                // An empty environment collapses to a single none label rather than an empty list
                // under a heading.
                if (env.isEmpty()) {
                    SpacedRow(spacingUnit) { Label("Environment variables: none") }
                } else {
                    Label("Environment variables:")
                    for ((n, v) in env) {
                        SpacedRow(spacingUnit) {
                            ArgumentRow(n, v)
                        }
                    }
                }
            }

            is UserMcpServerConfig.RemoteTemplateConfig -> {
                RemoteAuthConfig(userServer)
            }

            is UserMcpServerConfig.RemoteConfig -> {
                Text("${cfg.transport} ${cfg.url}", fontFamily = FontFamily.Monospace)
                RemoteAuthConfig(userServer)
            }
        }

        Column {
            // Lists every host link to this server; with none the server is reported as
            // disconnected.
            val links = McpHostServerLink.hostServerLinks(userServer)
            when {
                links.isEmpty() -> {
                    Text("Disconnected")
                }

                else -> {
                    for (link in links) {
                        SpacedRow(spacingUnit) {
                            HostLinkDetails(link)
                        }
                    }
                }
            }
        }
    }
}
@Composable
private fun BoxScope.mcpServerIsland(userServer: UserMcpServer) {
  SpacedColumn(spacing = getUnit(1)) {
    McpServerContent(userServer)
  }
}

@Composable
private fun RowScope.remoteAuthButton(
  buttonText: String,
  currentAuthRequest: RemoteServerAuthRequest?,
  userServer: UserMcpServer,
) {
  // Any existing request is dropped; a new OAuth request is started only when there was none or the last one failed.
  val login = changeDatabase(remember<ChangeScope.() -> Unit>(currentAuthRequest, userServer) {
    {
      // The flag is computed before the delete, from the request captured in this lambda. So a
      // failed request is deleted and replaced, a pending one is only deleted, which is the Cancel
      // case, and an absent one gets a new request.
      val shouldLogin = currentAuthRequest == null || currentAuthRequest.error != null
      if (currentAuthRequest != null) {
        delete(currentAuthRequest)
      }
      if (shouldLogin) {
        // The new request always asks for OAuth, whatever kind of auth the server was set up with.
        RemoteServerAuthRequest.new(userServer, RemoteServerRequestedAuth.OAuth)
      }
    }
  })
  Button(buttonText, primary = true, onClick = login)

  // Shows the failure from the last attempt next to the Retry button.
  currentAuthRequest?.error?.let {
    Text("Last try: $it")
  }
}

@Composable
private fun ColumnScope.mcpServerCardContent(template: McpServerTemplate, expanded: MutableState<Boolean>) {
  SpacedRow(spacing = getUnit(1)) {
    McpServerImage(template.info)

    Text(template.templateId.value, fontFamily = FontFamily.Monospace)
    val title = template.info.title
    if (title != null) {
      Text(title)
    }
  }

  // While collapsed the card stops after the header row, so nothing below is composed.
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
      // Remembered per template. The created stdio server gets a null title and the config built
      // by AvailableStdioMcpServerCard.
      val onAdd = changeDatabase(remember<ChangeScope.(UserMcpServerConfig.StdioTemplateConfig) -> Unit>(template) {
        { stdioConfig ->
          UserMcpServer.newStdio(template.templateId, null, stdioConfig)
        }
      })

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
  // Hands the shared state list to UserConfigParameter, which replaces its contents when a path is
  // picked.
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
  // Clearing first leaves the list holding only the new argument, the same replacement
  // UserConfigParameter does inline.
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
  // Same rule as the checkbox in PathInput: only switching on reports a project path with an empty
  // suffix.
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
  // Reports a value argument only when the project path is off, and returns the path as the form
  // PathInput callback expects.
  if (!useProjectPathState.value) {
    onChange(UserMcpConfigArgument.ValueArgument(inputPath))
  }
  return inputPath
}

private fun customCommandChanged(command: MutableState<String>, newCommand: String): String {
  // Returns the new command so it can serve as a callback that expects the value back.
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
  templateId: DxtServerId,
  authType: MutableState<RemoteServerRequestedAuth>,
  remoteTitle: MutableState<TextFieldValue>,
) {
  val title = remoteTitle.value.text
  // A blank title is stored as null, so "  " gives an untitled server.
  val server = UserMcpServer.newRemote(templateId, title.ifBlank { null })
  // The auth request is created in the same change block, right after the server it refers to.
  RemoteServerAuthRequest.new(server, authType.value)
}
@Composable
private fun AddCustomStdioMcpServerCard() {
    // request is always null here, so every request == null check is true and every field is
    // editable. The initial values fall back to an empty title, a /Users working directory and no
    // command.
    val request: CustomStdioServerRequest? = null
    var title by remember { mutableStateOf(TextFieldValue(request?.title ?: "")) }
    var workingDirectory by remember { mutableStateOf<UserMcpConfigArgument?>(request?.workingDirectory ?: UserMcpConfigArgument.ValueArgument("/Users")) }
    var command by remember { mutableStateOf(request?.command) }
    // Both collections start empty because request is null.
    val arguments = remember { mutableStateListOf<UserArgumentRequest>().apply { request?.arguments?.let { addAll(it) } } }
    val env = remember { mutableStateMapOf<String, UserArgumentRequest>().apply { request?.env?.let { putAll(it) } } }

    val showSecrets = remember { mutableStateOf(false) }

    Expandable(header = { Text("Add custom stdio MCP server") }) {
        SpacedColumn(1.5.unit) {
            ShowSecretToggle(showSecrets)
            Input(
                value = title,
                label = "Title",
                onChange = { title = it },
                enabled = request == null,
            )
            PathInput(
                label = "Command",
                enabled = request == null,
                path = command ?: "",
                filePickerLabel = LocalI18n.current.tr("Select\u2026"),
                onValueChange = { command = it; it },
            )
            PathInput(label = "Working directory", enabled = request == null, argument = workingDirectory, onChange = { workingDirectory = it })
            ArgumentsSection(arguments, showSecrets = showSecrets.value, enabled = request == null)
            EnvironmentVariablesSection(env, showSecrets = showSecrets.value, enabled = request == null)
        }
        IconButton(
            GenericImageKeys.Add,
            onClick = changeDatabase {
                // Snapshots of the list and the map go into the request, and a missing command
                // becomes an empty string. The form keeps its contents after the request is
                // created.
                CustomStdioServerRequest.new(
                    title = title.text,
                    workingDirectory = workingDirectory,
                    command = command ?: "",
                    arguments = arguments.toList(),
                    env = env.toMap(),
                )
            },
        )
    }
}

@Composable
private fun ArgumentsSection(
    arguments: SnapshotStateList<UserArgumentRequest>,
    showSecrets: Boolean,
    enabled: Boolean,
) {
    SpacedColumn(1.unit) {
        Text("Arguments")
        SpacedRow(1.unit) {
            // Arguments are shown in one row in the order they were added.
            arguments.forEach { argument ->
                Argument(argument = argument, showSecrets)
            }
        }
        NewCommandLineArgument(arguments, enabled)
    }
}

@Composable
private fun EnvironmentVariablesSection(
    env: SnapshotStateMap<String, UserArgumentRequest>,
    showSecrets: Boolean,
    enabled: Boolean,
) {
    SpacedColumn(1.unit) {
        Text("Environment")
        env.forEach { (key, value) ->
            SpacedRow(1.unit) {
                Text("$key =", fontFamily = FontFamily.Monospace)
                // Values go through the same masking rule as the arguments, controlled by the
                // shared show-secrets toggle.
                Argument(value, showSecrets)
            }
        }
        NewEnvironmentVariable(env, enabled)
    }
}

@Composable
private fun NewCommandLineArgument(
    arguments: SnapshotStateList<UserArgumentRequest>,
    enabled: Boolean,
) {
    SpacedRow(5.unit, verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f)) {
            AddArgument(enabled = enabled) {
                // New arguments are appended to the end of the list.
                arguments += it
            }
        }
    }
}

/** A value input with its add buttons; [onAdd] gets the new argument. */
@Composable
private fun AddArgument(enabled: Boolean, onAdd: (UserArgumentRequest) -> Unit) {
    // Each AddArgument owns its value field, which AddValueButtons clears after every add.
    val valueState = remember { mutableStateOf(TextFieldValue("")) }
    SpacedRow(1.unit) {
        ValueInput(valueState, enabled)
        AddValueButtons(valueState, enabled, onAdd)
    }
}

@Composable
private fun NewEnvironmentVariable(
    env: SnapshotStateMap<String, UserArgumentRequest>,
    enabled: Boolean,
) {
    var variableName by remember { mutableStateOf(TextFieldValue("")) }
    SpacedRow(5.unit, verticalAlignment = Alignment.CenterVertically) {
        Input(
            variableName,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onChange = { variableName = it },
            placeholder = "Environment Variable Name",
        )
        AddArgument(enabled = enabled) {
            // An empty name drops the value, although AddValueButtons still clears the value
            // field. A name already in the map is overwritten, so adding PATH twice keeps only the
            // second value.
            if (variableName.text.isNotEmpty()) {
                env[variableName.text] = it
            }
        }
    }
}
@Composable
private fun RowScope.NewEnvironmentVariableRow(
    variableName: MutableState<TextFieldValue>,
    enabled: Boolean,
    valueState: MutableState<TextFieldValue>,
) {
    // Variable name input
    // Capture the state object, not the value
    Input(
        value = variableName.value,
        modifier = Modifier.alignByBaseline(),
        onValueChange = remember(variableName) { { variableName.value = it } },
        enabled = enabled,
        placeholder = "Variable name",
    )

    Text(text = "=", modifier = Modifier.alignByBaseline(), fontFamily = FontFamily.Monospace)

    // Value input
    ValueInput(
        valueState = valueState,
        enabled = enabled,
        modifier = Modifier.alignByBaseline(),
    )
}

// Stores the value under the typed variable name, then clears the name input
private fun onAddEnvironmentVariable(
    env: SnapshotStateMap<String, UserArgumentRequest>,
    variableName: MutableState<TextFieldValue>,
    it: UserArgumentRequest,
) {
    // Assigning by key replaces any earlier value for the same name. Clearing afterwards readies
    // the name input for the next variable.
    env[variableName.value.text] = it
    variableName.value = TextFieldValue("")
}

private fun onValueInputChange(value: MutableState<TextFieldValue>, it: TextFieldValue) {
    value.value = it
}

@Composable
private fun RowScope.AddValueButtonsRow(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean,
    onAdd: (UserArgumentRequest) -> Unit,

    ) {
    // Add value button (non-secret)
    Button(
        text = "Add value",
        modifier = Modifier.alignByBaseline(),
        enabled = enabled,
        onClick =
            remember(onAdd, valueState) {
                {
                    // The text is passed untrimmed, unlike in AddValueButtons, and the field is
                    // emptied after onAdd returns.
                    onAdd(
                        UserArgumentRequest.ValueArgumentRequest(
                            value = valueState.value.text,
                            isSecret = false
                        )
                    )
                    valueState.value = TextFieldValue("")
                }
            },
    )

    // Add secret button
    Button(
        text = "Add secret",
        modifier = Modifier.alignByBaseline(),
        enabled = enabled,
        onClick =
            remember(onAdd, valueState) {
                {
                    // Same as the plain value button except the request is marked secret, which
                    // makes Argument mask it.
                    onAdd(
                        UserArgumentRequest.ValueArgumentRequest(
                            value = valueState.value.text,
                            isSecret = true
                        )
                    )
                    valueState.value = TextFieldValue("")
                }
            },
    )

    Text(text = "or", modifier = Modifier.alignByBaseline())

    // Add project path button
    Button(
        text = "Add project path",
        modifier = Modifier.alignByBaseline(),
        enabled = enabled,
        onClick = remember(onAdd) {
            {
                // The project path request is created with an empty suffix. It does not read
                // valueState, so the field keeps its text.
                onAdd(UserArgumentRequest.ProjectPathArgumentRequest(suffix = ""))
            }
        },
    )
}

private fun onCardTitleChange(title: MutableState<TextFieldValue>, it: TextFieldValue) {
    title.value = it
}

private fun onCardUrlChange(url: MutableState<TextFieldValue>, it: TextFieldValue) {
    url.value = it
}

private fun onCardTransportChange(transport: MutableState<McpRemoteServerTransport>, it: McpRemoteServerTransport) {
    transport.value = it
}

@Composable
private fun RowScope.TransportField(
    transportState: MutableState<McpRemoteServerTransport>,
) {
    // Two fixed items map each transport to its label; the selected key is the current transport.
    @Suppress("SpellCheckingInspection")
    val items = listOf(
        ToggleButtonItem(
            key = McpRemoteServerTransport.SHTTP,
            text = "Streamable HTTP"
        ),
        ToggleButtonItem(key = McpRemoteServerTransport.SSE, text = "SSE"),
    )
    ToggleButtonGroup(
        items = items,
        selected = transportState.value,
        onSelectedChange = remember(transportState) { { onCardTransportChange(transportState, it) } },
    )
}

private fun ChangeScope.addCustomRemoteServer(
    authState: MutableState<RemoteServerRequestedAuth>,
    titleState: MutableState<TextFieldValue>,
    urlState: MutableState<TextFieldValue>,
    transportState: MutableState<McpRemoteServerTransport>,
) {
    // Create the server, then record the auth it asks for
    val userServer = UserMcpServer.newCustomRemote(
        titleState.value.text,
        UserMcpServerConfig.RemoteConfig(
            url = urlState.value.text,
            transport = transportState.value,
        )
    )
    // The auth request refers to the server just created; both entities come from one change
    // block, using the auth state as it is at click time.
    RemoteServerAuthRequest.new(userServer, authState.value)
}
