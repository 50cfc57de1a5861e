/*
 * Renders the MCP screen's server cards: short list cards and full detail cards for server
 * templates (stdio and HTTP) and for user-added servers, plus the forms that turn user input into
 * new server records. Public composables choose a title, description and icon with fallbacks, then
 * delegate the layout to private row and section composables. Connection status is derived from
 * each server's McpHostServerLink records through connectionsState, isConnecting and isError, and
 * is shown as colored badges. Writes such as activation, server creation and auth requests run
 * inside changeDatabase blocks with a ChangeScope receiver. Creation callbacks are wrapped by
 * andThenGoBack, so navigation to the "mcp" screen happens after the change has been made.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateInfo
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.feature.mcp.ui.Statics
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.feature.mcp.dxt.DxtServerId
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import kotlin.jvm.internal.Ref
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

/**
 * Fixed 30 x 30 dp size of the image in ShortCardRow; the full-card headers size their icons to 32
 * dp directly instead.
 */
private val IMAGE_SIZE = DpSize(30.dp, 30.dp)

/**
 * List card for a stdio template. The title falls back to templateId, the description to an empty
 * string and the image to the default MCP image. A click on the card and a click on the Add button
 * both call onAdd.
 */
@Composable
fun StdioTemplateShortCard(
  templateId: String,
  templateInfo: McpServerTemplateInfo,
  onAdd: () -> Unit,
) {
  ShortCard(
    templateInfo.title ?: templateId,
    templateInfo.description ?: "",
    templateInfo.image?.uiImage ?: Statics.MCP_DEFAULT_IMAGE.uiImage,
    onClick = onAdd,
    actionsSection = {
      stdioTemplateShortCardAddButton(onAdd)
    }
  )
}

/**
 * List card for an HTTP template. A click on the card calls onAdd, but the action button calls
 * onLogin, so the two callbacks reach different flows.
 */
@Composable
fun HttpTemplateShortCard(
  templateId: String,
  templateInfo: McpServerTemplateInfo,
  onAdd: () -> Unit,
  onLogin: () -> Unit,
) {
  // The translator is read here and passed to the button helper, which takes it as a parameter.
  val i18n = LocalI18n.current
  ShortCard(
    templateInfo.title ?: templateId,
    templateInfo.description ?: "",
    templateInfo.image?.uiImage ?: Statics.MCP_DEFAULT_IMAGE.uiImage,
    onClick = onAdd,
    actionsSection = {
      httpTemplateShortCardLoginButton(i18n, onLogin)
    }
  )
}

/**
 * Full card for a stdio template. templateId is passed into the content so the server created from
 * the form is linked to this template.
 */
@Composable
fun StdioTemplateFullCard(
  templateId: String,
  templateInfo: McpServerTemplateInfo,
  templateConfig: McpServerTemplateConfig.Stdio
) {
  TemplateFullCard(templateId, templateInfo) {
    stdioTemplateFullCardContent(templateConfig, templateId)
  }
}

/**
 * Full card for an HTTP template; the body is the auth token form, which creates a remote server
 * bound to templateId.
 */
@Composable
fun HttpTemplateFullCard(
  templateId: String,
  templateInfo: McpServerTemplateInfo,
) {
  TemplateFullCard(templateId, templateInfo) {
    httpTemplateFullCardContent(templateId)
  }
}

@Composable
fun NotFoundCard() {
  Text("Not found")
}

/**
 * List card for a user stdio server. The title prefers server.title, then the template title, then
 * "Unknown". templateInfo may be null, in which case the description is empty and the default
 * image is used. A null menu is treated like an empty one, and an empty menu shows no menu button.
 */
@Composable
fun StdioServerShortCard(
  server: UserMcpServer,
  templateInfo: McpServerTemplateInfo?,
  onClick: () -> Unit,
  menu: List<MenuItem>? = emptyList(),
) {
  val i18n = LocalI18n.current
  // Recomputed on each composition from the server's host links; see connectionsState for how the
  // states take precedence.
  val connectionState = server.connectionsState()
  ShortCard(
    server.title ?: templateInfo?.title ?: "Unknown",
    templateInfo?.description ?: "",
    templateInfo?.image?.uiImage ?: Statics.MCP_DEFAULT_IMAGE.uiImage,
    onClick = onClick,
    actionsSection = {
      SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
        ServerActivationToggle(server)
        // The weighted spacer pushes the badge and the menu to the end of the row, leaving the
        // toggle at the start.
        Spacer(Modifier.weight(1f))
        ServerConnectionStateBadge(connectionState, i18n)
        ServerMenu(menu.orEmpty())
      }
    }
  )
}

/**
 * List card for a user remote server. It has the same row as the stdio card, plus a login status
 * line above it when the server has no remoteServerAuthConfig.
 */
@Composable
fun HttpServerShortCard(
  server: UserMcpServer,
  templateInfo: McpServerTemplateInfo?,
  onClick: () -> Unit,
  menu: List<MenuItem>? = emptyList()
) {
  val i18n = LocalI18n.current
  val connectionState = server.connectionsState()
  ShortCard(
    server.title ?: templateInfo?.title ?: "Unknown",
    templateInfo?.description ?: "",
    templateInfo?.image?.uiImage ?: Statics.MCP_DEFAULT_IMAGE.uiImage,
    onClick = onClick,
    actionsSection = {
      SpacedColumn(1.unit) {
        // A remote server without auth config still has to go through OAuth
        if (server.remoteServerAuthConfig == null) {
          // Shows one of three states: not logged in, login in progress, or login failed. These
          // depend on the server's current RemoteServerAuthRequest.
          OAuthRequestInfo(server)
        }

        SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
          ServerActivationToggle(server)
          Spacer(Modifier.weight(1f))
          ServerConnectionStateBadge(connectionState, i18n)
          ServerMenu(menu.orEmpty())
        }
      }
    }
  )
}
/**
 * Public entry point that resolves the translator, config and host links, then calls the
 * four-argument internal overload of the same name. That overload adds its own column and islands
 * inside this one.
 */
@Composable
fun CustomServerFullCard(server: UserMcpServer) {
  val i18n = localI18n.current
  val config = server.serverConfig
  // Looked up once per composition and handed down to ConnectionsSection, where the summary counts
  // and per-client rows are derived.
  val serverLinks = McpHostServerLink.hostServerLinks(server)

  SpacedColumn(1.unit) {
    CustomServerFullCard(server, i18n, config, serverLinks)
  }
}

/**
 * Form for the user config parameters of a stdio template. The view model is created once per
 * composition instance by remember with no keys, so a different parameters map passed later does
 * not rebuild the fields. onCreate receives the built config only after validation passes.
 */
@Composable
fun StdioTemplateEditingPanel(parameters: Map<String, DxtUserConfigParameter>, onCreate: (UserMcpServerConfig.StdioTemplateConfig) -> Unit) {
  Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,) {
    val i18n = localI18n.current
    // This scope belongs to the composition and is cancelled when the panel leaves it, so the view
    // model's coroutines end with the panel.
    val coroutineScope = rememberCoroutineScope()
    val editorViewModel = remember { StdioTemplateEditorViewModel(i18n, coroutineScope, parameters) }
    // Both values are collected as Compose state, so a change in validity or in the field list
    // recomposes the panel.
    val isValid by editorViewModel.formIsValid.collectAsState()
    val fields by editorViewModel.fields.collectAsState()

    // One input control per field, chosen by the parameter type
    fields.forEach { fieldDescriptor ->
      when (fieldDescriptor.dxtConfig.type) {
        DxtUserConfigParameterType.STRING -> {
          // Sensitive string parameters get a masked password field; all other strings get a plain
          // text field.
          if (fieldDescriptor.dxtConfig.sensitive) {
            PasswordUserConfigField(fieldDescriptor)
          } else StringUserConfigField(fieldDescriptor)
        }

        DxtUserConfigParameterType.NUMBER -> NumberUserConfigField(fieldDescriptor)
        DxtUserConfigParameterType.BOOLEAN -> BooleanUserConfigField(fieldDescriptor)
        DxtUserConfigParameterType.FILE -> FileUserConfigField(fieldDescriptor)
        // Directory parameters get a path input that also offers the project path option, not a
        // plain file field.
        DxtUserConfigParameterType.DIRECTORY -> PathInputWithProjectPathOption(fieldDescriptor)
      }
    }

    // validate() runs again on click even though the button is only enabled while isValid holds.
    // If it returns false, onCreate is not called, so no server is created and, for the template
    // card, no navigation happens.
    val validate = { if (editorViewModel.validate()) onCreate(editorViewModel.toConfig()) }
    Button(localI18n.current.tr("Add Server"), enabled = isValid, onClick = validate)
  }
}

/**
 * Three label/value rows for a remote config: type, URL and protocol.
 */
@Composable
private fun RemoteConfigDetails(config: UserMcpServerConfig.RemoteConfig, i18n: I18n) {
    SpacedColumn(spacing = getUnit(1)) {
        remoteConfigDetailsContent(config, i18n)
    }
}

/**
 * The label is drawn at a fixed width of 150 dp, so values in consecutive rows line up in one
 * column.
 */
@Composable
private fun ConfigDetailRow(label: String, value: String) {
    SpacedRow(spacing = getUnit(1)) {
        configDetailRowContent(label, value)
    }
}

// Display form of an argument; keychain secrets are masked.
private fun formatConfigArgument(arg: UserMcpConfigArgument): String = when (arg) {
    is UserMcpConfigArgument.ValueArgument -> arg.value
    is UserMcpConfigArgument.ProjectPathArgument -> "<project>${arg.suffix}"
    is UserMcpConfigArgument.KeychainSecretArgument -> "<secret>"
}

/**
 * A null auth request means no login has been started for this server.
 */
@Composable
private fun OAuthRequestInfo(server: UserMcpServer) {
    val i18n = LocalI18n.current
    val authRequest = RemoteServerAuthRequest.currentAuthRequest(server)

    SpacedRow(spacing = getUnit(1), verticalAlignment = Alignment.CenterVertically) {
        oAuthRequestInfoContent(server, authRequest, i18n)
    }
}

/**
 * Renders nothing for an empty list. The menu's expanded flag is remembered at this call site and
 * starts closed.
 */
@Composable
private fun ServerMenu(menu: List<MenuItem>) {
    if (menu.isNotEmpty()) {
        val expanded = remember { mutableStateOf(false) }
        ItemMenu(
            tooltip = "",
            items = menu,
            expanded = expanded,
        )
    }
}

/**
 * The Disconnected state draws no badge. Connected shows the plural-aware client count, and
 * Connecting and Error show fixed translated labels.
 */
@Composable
private fun ServerConnectionStateBadge(connectionState: ServerConnectionsState, i18n: I18n) {
    when (connectionState) {
        is ServerConnectionsState.Connecting -> ConnectingBadge(i18n.tr("Connecting"))
        is ServerConnectionsState.Connected -> ConnectedBadge(clientsText(connectionState.clientsNumber))
        is ServerConnectionsState.Error -> ErrorBadge(i18n.tr("Error"))
        is ServerConnectionsState.Disconnected -> {}
    }
}

/**
 * The label and the checked state both come from server.isActive. The new value is written through
 * changeDatabase, so the toggle changes once the server record changes.
 */
@Composable
private fun ServerActivationToggle(server: UserMcpServer) {
    val i18n = LocalI18n.current
    val text = if (server.isActive) i18n.tr("On") else i18n.tr("Off")
    val checked = server.isActive
    // Keyed on server so the callback always writes to the server passed in.
    val onCheckedChange = remember(server) { { changeScope: ChangeScope, isActive: Boolean ->
        changeScope.setServerActive(server, isActive)
    } }

    Toggle(
        label = text,
        checked = checked,
        onCheckedChange = changeDatabase(onCheckedChange),
    )
}
/**
 * Collects the argument and environment variable lists as State and passes the State objects down,
 * so the section recomposes when either list changes. The layout direction is read here so the
 * label padding matches the fields in both text directions.
 */
@Composable
fun LocalServerSection(viewModel: LocalCustomServerCardViewModel) {
    val i18n = localI18n.current
    val layoutDirection = LocalLayoutDirection.current
    val arguments = viewModel.arguments.collectAsState()
    val environmentVars = viewModel.environmentVars.collectAsState()

    SpacedColumn(spacing = getUnit(1)) {
        localServerSectionContent(viewModel, i18n, layoutDirection, arguments, environmentVars)
    }
}

/**
 * One row holding an environment variable's key and value inputs and its trailing add or remove
 * action.
 */
@Composable
private fun EnvironmentVariableLine(envVar: LocalServerEnvironmentVariable) {
    val i18n = localI18n.current
    SpacedRow(verticalAlignment = Alignment.CenterVertically) {
        EnvironmentVariableFields(i18n, envVar)
    }
}

/**
 * One row holding an argument input and its trailing add or remove action.
 */
@Composable
private fun ArgumentLine(argument: LocalServerArgument) {
    SpacedRow(verticalAlignment = Alignment.CenterVertically) {
        ArgumentLineContent(argument)
    }
}

/**
 * Column with the URL field and the protocol selector of a custom remote server.
 */
@Composable
fun RemoteServerSection(viewModel: RemoteCustomServerCardViewModel) {
    SpacedColumn(spacing = getUnit(1)) {
        RemoteServerSectionContent(viewModel)
    }
}

/**
 * Header of a template full card. version and developer are optional and are omitted when null,
 * and alignedContent is placed under the title block.
 */
@Composable
private fun TemplateFullCardHeader(
    title: String,
    description: String?,
    icon: UiImage,
    version: String? = null,
    developer: String? = null,
    alignedContent: @Composable () -> Unit,
) {
    SpacedRow(spacing = getUnit(1.5)) {
        TemplateFullCardHeaderRow(icon, title, description, version, developer, alignedContent)
    }
}

/**
 * Header of a server full card, with an on/off toggle that reports changes through onToggle.
 */
@Composable
private fun ServerFullCardHeader(
    title: String,
    description: String?,
    icon: UiImage,
    isEnabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val i18n = localI18n.current
    SpacedRow(spacing = getUnit(1.5), verticalAlignment = Alignment.CenterVertically) {
        FullServerCardHeaderContent(icon, isEnabled, i18n, onToggle, title, description)
    }
}
// Row contents, section bodies and badge icons are drawn by composables declared elsewhere in this file.
@Composable
private fun ShortCard(
  title: String,
  description: String,
  image: UiImage,
  onClick: () -> Unit = { },
  actionsSection: @Composable (() -> Unit),
) {
  // The whole card is clickable and shows a hand cursor. A click on an inner button is consumed by
  // that button, so it does not also trigger the card's onClick.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .cursor(PointerIcon.Hand)
      .clickable(onClick = onClick)
  ) {
    SpacedRow(
      spacing = 1.5.unit,
      modifier = Modifier.padding(1.unit)
    ) {
      ShortCardRow(image, title, description, actionsSection)
    }
  }
}

/**
 * Collapsible list of the clients connected to a server. It starts collapsed, and while collapsed
 * the header shows a state summary instead of the rows. The expanded flag lives in this
 * composition and resets when the section leaves it.
 */
@Composable
private fun ConnectionsSection(links: Collection<McpHostServerLink>) {
  val i18n = LocalI18n.current
  val headerText = i18n.tr("Active Connections")
  val expanded = remember { mutableStateOf(false) }
  CollapsibleSection(
    {
      ConnectionsSectionRow(headerText, links, expanded)
    },
    headerText,
    expanded = expanded.value,
    onHeaderClick = { expanded.value = !expanded.value }
  ) {
    connectionsSectionColumn(links)
  }
}

/**
 * Shows one client's optional icon and its name, spaced half a unit apart.
 */
@Composable
fun McpClientPane(presentation: McpHostPresentation) {
  SpacedRow(
    spacing = 0.5.unit
  ) {
    McpClientPaneContent(presentation)
  }
}

/**
 * trn picks the singular or plural form by count and substitutes the count into the text. For
 * example, 1 gives "1 client" and 3 gives "3 clients".
 */
@Composable
private fun clientsText(count: Int): String {
  val i18n = LocalI18n.current
  return i18n.trn("{{count}} client", "{{count}} clients", count, "count" to count.toString())
}

/**
 * Green badge with the connection icon, used for connected clients.
 */
@Composable
private fun ConnectedBadge(text: String) {
  ConnectionStatus(
    CrystalPalette.Statuses.greenText.current,
    CrystalPalette.Statuses.greenBackground.current,
    text,
    { size, color -> ConnectedIcon(size, color) },
    false
  )
}

/**
 * Yellow badge with a small spinner, used for clients that are still connecting.
 */
@Composable
private fun ConnectingBadge(text: String) {
  ConnectionStatus(
    CrystalPalette.Statuses.yellowText.current,
    CrystalPalette.Statuses.yellowBackground.current,
    text,
    { size, color -> ConnectingIcon(size, color) },
    false
  )
}

/**
 * Red badge with the error icon, used for failed connections.
 */
@Composable
private fun ErrorBadge(text: String) {
  ConnectionStatus(
    CrystalPalette.Statuses.redText.current,
    CrystalPalette.Statuses.redBackground.current,
    text,
    { size, color -> ErrorIcon(size, color) },
    false
  )
}
@Composable
private fun ConnectedIcon(size: Dp, color: Color) {
  Icon(GenericImageKeys.connectionActive, tint = color, size = size)
}

@Composable
private fun ConnectingIcon(size: Dp, color: Color) {
  // The spinner is drawn 1 dp smaller than the requested icon size, with a 1 dp stroke.
  CircularProgressIndicator(modifier = Modifier.size(size - 1.dp), color = color, strokeWidth = 1.dp)
}

@Composable
private fun ErrorIcon(size: Dp, color: Color) {
  Icon(GenericImageKeys.error, tint = color, size = size)
}

/**
 * Counts client connections by state for the collapsed summary. Links with no client connection
 * are skipped, and only the client connection's error is checked, not the link's own error. For
 * example, links with no connection, with an errored connection and with a live client give
 * connecting 0, connected 1, error 1.
 */
@Composable
private fun StatesPanel(links: Collection<McpHostServerLink>) {
  var connecting = Ref.IntRef()
  val connected = Ref.IntRef()
  val error = Ref.IntRef()
  for (link: McpHostServerLink in links) {
    val clientConnection = link.clientConnection ?: continue
    // Errors are checked first, so a connection that has both an error and a client counts as an
    // error. This is the same order used by the expanded rows.
    when {
      clientConnection.error != null -> { error.element++ }
      McpClient.getClient(clientConnection) != null -> connected.element++
      else -> connecting.element++
    }
  }
  SpacedRow(spacing = 1.unit) {
    StatesPanelRow(connecting.element, connected.element, error.element)
  }
}

// Wraps the callback so that it navigates back to the MCP screen after running
@Composable
private fun <T> ((T) -> Unit).andThenGoBack(): ((T) -> Unit) {
  // The navigator must be read during composition, because a composition local cannot be read
  // inside the returned lambda when it later runs as a callback.
  val navigator = localNavigator.current
  val onComplete = this
  return {
    // The wrapped callback runs first and navigation follows it. If the callback throws, the
    // screen does not change.
    onComplete(it)
    navigator.navigate(Screen.RhizomeBacked("mcp"))
  }
}


/**
 * Error wins over Connecting, and Connecting wins over Connected; with no links the state is
 * Disconnected. For example, two links with one still connecting give Connecting, and two healthy
 * links give Connected(2). The client count is the number of links.
 */
private fun UserMcpServer.connectionsState() = run {
  val links = McpHostServerLink.hostServerLinks(this)
  when {
    links.any { it.isError } -> ServerConnectionsState.Error
    links.any { it.isConnecting } -> ServerConnectionsState.Connecting
    links.isNotEmpty() -> ServerConnectionsState.Connected(links.size)
    else -> ServerConnectionsState.Disconnected
  }
}

/**
 * A link error makes this false. A link without a client connection yet counts as connecting.
 * Otherwise the link is connecting only while its connection has neither an error nor a client.
 */
private val McpHostServerLink.isConnecting
  get() = run {
    if (error != null) {
      false // Something bad happened
    }
    else {
      val clientConnection = clientConnection
      if (clientConnection == null) {
        true // Host is still trying to connect
      }
      else {
        clientConnection.error == null && McpClient.getClient(clientConnection) == null
      }
    }
  }

/**
 * True when either the link itself or its client connection has an error.
 */
private val McpHostServerLink.isError
  get() = error != null || clientConnection?.error != null

/**
 * Prefers the host's own presentation, then the name and version the client reported over the
 * protocol session, then a fixed "Unknown" name.
 */
private fun McpHostServerLink.clientPresentation(): McpHostPresentation =
  host.presentation ?: host.protocolClientPresentation ?: McpHostPresentation("Unknown")

/**
 * Null when the host has no server session or the session has no client version. Otherwise the
 * name is the client name and version joined by a space, for example "client 2.0".
 */
private val McpHost.protocolClientPresentation: McpHostPresentation?
  get() = McpServerSession.serverSession(this)?.session?.clientVersion?.run { McpHostPresentation("$name $version") }

@Composable
private fun stdioTemplateShortCardAddButton(onAdd: () -> Unit) {
  val i18n = localI18n.current
  Button(text = i18n.tr("Add"), onClick = onAdd)
}

/**
 * Takes the translator as a parameter rather than reading it from the composition.
 */
@Composable
private fun httpTemplateShortCardLoginButton(i18n: I18n, onLogin: () -> Unit) {
  Button(text = i18n.tr("Login in Browser"), onClick = onLogin)
}

/**
 * The creation callback runs in a database change that builds a new stdio server from the form's
 * config. Its title is null, so the cards fall back to the template title. It then navigates back
 * to the MCP screen.
 */
@Composable
private fun stdioTemplateFullCardContent(
  templateConfig: McpServerTemplateConfig.Stdio,
  templateId: String,
) {
  val parameters = templateConfig.parameters
  StdioTemplateEditingPanel(
    parameters = parameters,
    onCreate = changeDatabase { config: UserMcpServerConfig.StdioTemplateConfig ->
      UserMcpServer.newStdio(
        templateId = DxtServerId(templateId),
        title = null,
        serverConfig = config,
      )
    }.andThenGoBack()
  )
}

/**
 * One database change creates the remote server and its first auth request together, and then the
 * screen navigates back.
 */
@Composable
private fun httpTemplateFullCardContent(
  templateId: String,
) {
  HttpTemplateEditingPanel(
    onCreate = changeDatabase { remoteAccessToken: String? ->
      val server = UserMcpServer.newRemote(
        templateId = DxtServerId(templateId),
        title = null,
      )
      // Both null (the field was never edited) and an empty string (the field was cleared) give
      // Unsecured. Any other text, even whitespace such as " ", becomes an AccessToken holding
      // that exact text.
      val auth = when (remoteAccessToken) {
        null -> RemoteServerRequestedAuth.Unsecured
        "" -> RemoteServerRequestedAuth.Unsecured
        else -> RemoteServerRequestedAuth.AccessToken(remoteAccessToken)
      }
      RemoteServerAuthRequest.new(server, auth)
    }.andThenGoBack()
  )
}
// This file shows part of the ServersCards file: the template, stdio, HTTP and custom server cards.
// Members used here and declared in other parts:
// fun TemplateFullCardHeader(title: String, description: String?, icon: Image, version: String? = null, developer: String? = null, alignedContent: @Composable () -> Unit)
// fun CustomServerConfigSection(config: UserMcpServerConfig, i18n: I18n)
// fun OAuthRequestInfo(server: UserMcpServer)
// fun ServerMenu(menu: List<MenuItem>)
// fun ServerConnectionStateBadge(connectionState: ServerConnectionsState, i18n: I18n)
// fun ServerActivationToggle(server: UserMcpServer)
// fun ServerFullCardHeader(title: String, description: String?, icon: Image, isEnabled: Boolean, onToggle: (Boolean) -> Unit)
// fun ConnectionsSection(links: Collection<McpHostServerLink>)
@Composable
private fun TemplateFullCard(
    templateId: String,
    templateInfo: McpServerTemplateInfo,
    content: @Composable () -> Unit
) {
    // The content lambda becomes the header's alignedContent, so it appears under the title and is
    // indented past the icon. The island uses fixed asymmetric paddings.
    SpacedColumn(1.unit) {
        Island(paddingValues = PaddingValues(top = 20.dp, start = 24.dp, bottom = 16.dp, end = 34.dp)) {
            SpacedColumn(1.5.unit) {
                TemplateFullCardHeader(
                    title = templateInfo.title ?: templateId,
                    description = templateInfo.description,
                    icon = templateInfo.image?.uiImage ?: Statics.MCP_DEFAULT_IMAGE.uiImage
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * Three islands in order: the header with the activation toggle, the configuration details, and
 * the active connections. The title falls back to a translated "Unnamed Server". The toggle lambda
 * runs with a ChangeScope receiver, which is what setServerActive requires.
 */
@Composable
internal fun CustomServerFullCard(
    server: UserMcpServer,
    i18n: I18n,
    config: UserMcpServerConfig,
    serverLinks: Collection<McpHostServerLink>
) {
    SpacedColumn(1.unit) {
        Island {
            ServerFullCardHeader(
                title = server.title ?: i18n.tr("Unnamed Server"),
                description = null,
                icon = Statics.MCP_DEFAULT_IMAGE.uiImage,
                isEnabled = server.isActive,
                onToggle = changeDatabase { active: Boolean -> setServerActive(server, active) },
            )
        }

        Island {
            CustomServerConfigSection(config, i18n)
        }

        Island {
            ConnectionsSection(serverLinks)
        }
    }
}
/**
 * Full card for a template-based server: the header island with the activation toggle, and the
 * connections island. The title falls back from the server title to the template title, then to
 * "Unknown".
 */
@Composable
fun ServerFullCard(
  server: UserMcpServer,
  template: McpServerTemplate,
) {
  val templateInfo = template.info
  val serverLinks = McpHostServerLink.hostServerLinks(server)

  SpacedColumn(spacing = 2.unit, modifier = Modifier.fillMaxWidth().padding(all = 4.unit)) {
    Island {
      ServerFullCardHeader(
        title = server.title ?: templateInfo.title ?: "Unknown",
        description = templateInfo.description,
        icon = templateInfo.image?.uiImage ?: Statics.MCP_DEFAULT_IMAGE.uiImage,
        isEnabled = server.isActive,
        onToggle = changeDatabase { active: Boolean -> setServerActive(server, active) },
      )
    }

    Island {
      ConnectionsSection(links = serverLinks)
    }
  }
}

/**
 * The form for an HTTP template: one token field and an Add button. authToken stays null until the
 * first edit, and becomes an empty string if the user types and then clears the field. The caller
 * treats both the same.
 */
@Composable
fun HttpTemplateEditingPanel(
  onCreate: (authToken: String?) -> Unit,
) {
  val i18n = LocalI18n.current
  // The plain token text is kept separately from the TextFieldValue, which also carries the cursor
  // and selection the input needs.
  var authToken by remember { mutableStateOf<String?>(null) }
  var authTokenFieldValue by remember { mutableStateOf(TextFieldValue("")) }
  SpacedColumn(spacing = 3.unit, modifier = Modifier.padding(all = 3.unit)) {
    Input(
      value = authTokenFieldValue,
      onValueChange = { newValue -> authTokenFieldValue = newValue; authToken = newValue.text },
      label = i18n.tr("Auth token"),
    )
    // There is no validation step here; each click calls onCreate with the current token.
    Button(
      text = LocalI18n.current.tr("Add Server"),
      onClick = { onCreate(authToken) },
    )
  }
}

/**
 * Chooses a detail view by config type. Any config that is neither StdioConfig nor RemoteConfig
 * gets a secondary-colored "Unknown configuration type" line.
 */
@Composable
private fun CustomServerConfigSection(
  config: UserMcpServerConfig,
  i18n: I18n,
) {
  SpacedColumn(spacing = 2.unit, modifier = Modifier.fillMaxWidth().padding(all = 2.unit)) {
    Text(
      text = i18n.tr("Server Configuration"),
      style = MaterialTheme.typography.h3,
    )

    when (config) {
      is UserMcpServerConfig.StdioConfig -> {
        StdioConfigDetails(config = config, i18n = i18n)
      }
      is UserMcpServerConfig.RemoteConfig -> {
        RemoteConfigDetails(config = config, i18n = i18n)
      }
      else -> {
        Text(
          text = i18n.tr("Unknown configuration type"),
          color = CrystalPalette.General.secondaryText.current,
          style = MaterialTheme.typography.body1,
        )
      }
    }
  }
}

/**
 * Arguments are formatted and then joined with single spaces, with keychain secrets masked. For
 * example, a value "-y" and a project path argument with suffix "/src" give "-y <project>/src". A
 * missing working directory shows an empty value.
 */
@Composable
private fun StdioConfigDetails(
  config: UserMcpServerConfig.StdioConfig,
  i18n: I18n,
) {
  SpacedColumn(spacing = 1.unit) {
    ConfigDetailRow(label = i18n.tr("Type"), value = i18n.tr("Local"))
    ConfigDetailRow(label = i18n.tr("Command"), value = config.command)
    ConfigDetailRow(label = i18n.tr("Arguments"), value = config.commandArguments.joinToString(" ") { formatConfigArgument(it) })

    Text(
      text = i18n.tr("Environment Variables"),
      color = CrystalPalette.General.secondaryText.current,
      style = MaterialTheme.typography.subtitle1,
    )
    // Environment variables are indented by two units and listed in the map's iteration order.
    // Secret values are masked.
    SpacedColumn(spacing = 0.5.unit, modifier = Modifier.padding(start = 2.unit)) {
      config.env.forEach { (key, value) ->
        ConfigDetailRow(label = key, value = formatConfigArgument(value))
      }
    }

    ConfigDetailRow(
      label = i18n.tr("Working Directory"),
      value = config.workingDirectory?.let { formatConfigArgument(it) } ?: "",
    )
  }
}
/**
 * Type, URL and protocol rows for a remote server. Each transport maps to a fixed display name:
 * SSE shows as "SSE" and SHTTP as "HTTP streaming".
 */
@Composable
private fun ColumnScope.remoteConfigDetailsContent(config: UserMcpServerConfig.RemoteConfig, i18n: I18n) {
  ConfigDetailRow(
    label = i18n.tr("Type"),
    value = i18n.tr("Remote"),
  )

  ConfigDetailRow(
    label = i18n.tr("URL"),
    value = config.url,
  )

  ConfigDetailRow(
    label = i18n.tr("Protocol"),
    value = when (config.transport) {
      McpRemoteServerTransport.SSE -> "SSE"
      McpRemoteServerTransport.SHTTP -> "HTTP streaming"
    },
  )
}

/**
 * A colon is appended to the label, for example "URL:". The label is secondary-colored and 150 dp
 * wide, and the value follows in the default color.
 */
@Composable
private fun RowScope.configDetailRowContent(label: String, value: String) {
  Text(
    modifier = Modifier.width(150.dp),
    text = "$label:",
    style = MaterialTheme.typography.body1,
    color = CrystalPalette.General.secondaryText.current,
  )
  Text(
    text = value,
    style = MaterialTheme.typography.body1,
  )
}

@Composable
private fun RowScope.oAuthRequestInfoContent(
  server: UserMcpServer,
  currentAuthRequest: RemoteServerAuthRequest?,
  i18n: I18n,
) {
  // No request means the user is not logged in. The button creates an OAuth auth request for this
  // server.
  if (currentAuthRequest == null) {
    Text(i18n.tr("You are not logged in"))

    Button(
      text = i18n.tr("Login in browser"),
      onClick = changeDatabase {
        RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
      },
    )
  }
  else if (currentAuthRequest.error == null) {
    // A request without an error is still in progress; Cancel deletes it, which returns the card
    // to the not-logged-in state.
    Text(i18n.tr("Logging in is in a process"))

    Button(
      text = i18n.tr("Cancel"),
      onClick = changeDatabase { delete(currentAuthRequest) },
    )
  }
  else {
    Text(i18n.tr("Logging in process has failed"))

    Button(
      text = i18n.tr("Retry"),
      onClick = changeDatabase {
        // The failed request is deleted before a new OAuth request is created in the same change,
        // so the failed one does not stay next to the retry.
        delete(currentAuthRequest)
        RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
      },
    )
  }

}

// Applies the activation toggle's new value inside a database change.
private fun ChangeScope.setServerActive(server: UserMcpServer, active: Boolean) {
  server.setActive(active)
}

/**
 * The command field, then one line per argument, then one line per environment variable, each
 * under a padded label.
 */
@Composable
private fun ColumnScope.localServerSectionContent(
  viewModel: LocalCustomServerCardViewModel,
  i18n: I18n,
  layoutDirection: LayoutDirection,
  argumentsState: State<List<LocalServerArgument>>,
  environmentVarsState: State<List<LocalServerEnvironmentVariable>>,
) {
  Field(
  ) {
    StateValueInput(
      placeholder = i18n.tr("Command"),
      state = viewModel.command,
      modifier = Modifier.fillMaxWidth(),
    )
  }

  // The label gets the same start and end padding as the fields, computed for the current layout
  // direction, so the text lines up with the inputs.
  Text(
    text = i18n.tr("Arguments:"),
    modifier = Modifier.padding(
      PaddingValues(
        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
      )
    ),
  )

  // Keying each row on its item object ties the row's remembered callbacks to that item, so adding
  // or removing an entry does not shift state onto a neighboring row.
  argumentsState.value.forEach { argument ->
    key(argument) {
      ArgumentLine(argument = argument)
    }
  }

  Text(
    text = i18n.tr("Environment Variables:"),
    modifier = Modifier.padding(
      PaddingValues(
        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
      )
    ),
  )

  environmentVarsState.value.forEach { envVar ->
    key(envVar) {
      EnvironmentVariableLine(envVar = envVar)
    }
  }
}
// This part of ServersCards.kt holds the composable rows for environment variables,
// arguments, the remote server section and the template card header.
@Composable
private fun RowScope.EnvironmentVariableFields(
    i18n: I18n,
    envVar: LocalServerEnvironmentVariable,
) {
    // Key and value inputs split the row equally with weights of 0.5 each. A trailing action that
    // is neither Delete nor Add draws nothing.
    StateValueInput(
        placeholder = i18n.tr("Key"),
        state = envVar.keyState,
        modifier = Modifier.weight(0.5f)
    )
    HSpacer(getUnit(1))
    StateValueInput(
        placeholder = i18n.tr("Value"),
        state = envVar.valState,
        modifier = Modifier.weight(0.5f)
    )

    // The callbacks re-read the current trailing action when invoked.
    when (envVar.trailingAction) {
        is TrailingAction.Delete -> {
            // Keying on envVar alone keeps one lambda across recompositions.
            val onDelete = remember(envVar) { { envVar.trailingAction() } }
            RemoveFieldAction(onDelete)
        }
        is TrailingAction.Add -> {
            val onAdd = remember(envVar) { { envVar.trailingAction() } }
            AddFieldAction(onAdd)
        }
        else -> {}
    }
}

/**
 * A single argument input takes the full row width, followed by the optional trailing add or
 * remove action.
 */
@Composable
private fun RowScope.ArgumentField(argument: LocalServerArgument) {
    val i18n = localI18n.current

    StateValueInput(
        placeholder = i18n.tr("Argument"),
        state = argument.state,
        modifier = Modifier.weight(1f)
    )
    when (argument.trailingAction) {
        is TrailingAction.Delete -> {
            // Same pattern as the environment variable row: the lambda is stable per argument and
            // invokes the current action on click.
            val onDelete = remember(argument) { { argument.trailingAction() } }
            RemoveFieldAction(onDelete)
        }
        is TrailingAction.Add -> {
            val onAdd = remember(argument) { { argument.trailingAction() } }
            AddFieldAction(onAdd)
        }
        else -> {}
    }
}

@Composable
private fun RowScope.ArgumentLineContent(argument: LocalServerArgument) {
    // Wraps the argument row in a form Field so it gets the same paddings as the other inputs.
    Field {
        Row { ArgumentField(argument) }
    }
}

/**
 * URL input and protocol selector for a custom remote server. The selector shows the transport
 * collected from the view model and writes a choice straight back to viewModel.transport, which
 * recomposes the selector.
 */
@Composable
private fun ColumnScope.RemoteServerSectionContent(viewModel: RemoteCustomServerCardViewModel) {
    Field {
        StateValueInput(
            placeholder = localI18n.current.tr("URL"),
            state = viewModel.url,
        )
    }

    val transportState = viewModel.transport.collectAsState()
    // HTTP streaming is listed first, followed by SSE.
    val protocols = listOf(
        SelectItem("HTTP streaming", McpRemoteServerTransport.SHTTP),
        SelectItem("SSE", McpRemoteServerTransport.SSE)
    )

    Field {
        SpacedRow(spacing = getUnit(1)) {
            Text("Protocol selector:")
            // The change handler is remembered per view model, so it is not rebuilt on each
            // recomposition.
            Select(
                items = protocols,
                selected = transportState.value,
                onChange = remember(viewModel) {
                    { selected: McpRemoteServerTransport -> viewModel.transport.value = selected }
                },
            )
        }
    }
}

/**
 * Title in h2 style, followed by the description in a secondary color; the description line is
 * left out when it is null.
 */
@Composable
private fun ColumnScope.TemplateFullCardHeaderContent(
    title: String,
    description: String?,
) {
    Text(text = title, style = MaterialTheme.typography.h2)
    if (description != null) {
        Text(
            text = description,
            color = CrystalPalette.General.secondaryText.current,
            style = MaterialTheme.typography.subtitle1,
        )
    }
}
/**
 * 32 dp icon next to a column. The top row has the title block on the left, and the optional
 * version and developer on the right, pushed there by a weighted spacer. alignedContent sits
 * below, aligned with the text rather than the icon.
 */
@Composable
private fun TemplateFullCardHeaderRow(
  icon: UiImage,
  title: String,
  description: String?,
  version: String?,
  developer: String?,
  alignedContent: @Composable () -> Unit,
) {
  Image(icon, null, Modifier.size(32.dp))

  Column {
    // The bottom padding of four units separates the title block from the content below it.
    SpacedRow(getUnit(1.5), Modifier.padding(bottom = getUnit(4))) {
      SpacedColumn(getUnit(1)) {
        TemplateFullCardHeaderContent(title, description)
      }

      Spacer(Modifier.weight(1f))

      SpacedRow(getUnit(2)) {
        if (version != null) {
          val versionColor = CrystalPalette.General.tertiaryText.current
          val versionStyle = MaterialTheme.typography.body3
          Text(version, color = versionColor, style = versionStyle)
        }

        if (developer != null) {
          val developerColor = CrystalPalette.General.tertiaryText.current
          val developerStyle = MaterialTheme.typography.body3
          Text(developer, color = developerColor, style = developerStyle)
        }
      }
    }

    Row {
      alignedContent()
    }
  }
}

@Composable
private fun ServerFullCardHeaderLines(
  title: String,
  description: String?,
  columnScope: ColumnScope,
) {
  // Title in h2 style; the description is shown only when it is not null.
  Text(title, style = MaterialTheme.typography.h2)
  if (description != null) {
    val textColor = CrystalPalette.General.secondaryText.current
    Text(description, color = textColor, style = MaterialTheme.typography.subtitle1)
  }
}

// Forwards the toggle state to the caller's callback.
private fun ServerFullCardHeaderToggle(
  onToggle: (Boolean) -> Unit,
  checked: Boolean,
) {
  onToggle(checked)
}
/**
 * Renders the header row of the full server card (icon + title/description + toggle).
 *
 * @param icon Server icon/image.
 * @param isEnabled Whether the server is enabled.
 * @param i18n Translator for the toggle label.
 * @param onToggle Called when the enable/disable toggle changes.
 * @param title Server name shown in the card header.
 * @param description Short server description.
 */
@Composable
private fun RowScope.FullServerCardHeaderContent(
    icon: UiImage,
    isEnabled: Boolean,
    i18n: I18n,
    onToggle: (Boolean) -> Unit,
    title: String,
    description: String?,
) {
    Image(icon, null, modifier = Modifier.size(32.dp, 32.dp))
    // The text column takes all the width left over, which keeps the toggle at the end of the row.
    SpacedColumn(1.5.unit, Modifier.weight(1f)) {
        ServerFullCardHeaderLines(title, description, this)
    }
    // The toggle holds no state of its own. It reports changes through onToggle and shows the new
    // value once the caller passes a changed isEnabled.
    Toggle(
        if (isEnabled) i18n.tr("On") else i18n.tr("Off"),
        isEnabled,
        onCheckedChange = { onToggle(it) }
    )
}

/**
 * Renders a simple card row with [image] on the left and a text column on the right.
 *
 * The text column shows the [title], the (secondary-colored) [description], and the
 * action section rendered by [actionsSection].
 *
 * @param image the icon/image shown on the left side of the row.
 * @param title the card title.
 * @param description short description displayed under the [title].
 * @param actionsSection the section (UI) rendered under the description.
 */
@Composable
private fun RowScope.ShortCardRow(
    image: UiImage,
    title: String,
    description: String,
    actionsSection: @Composable (() -> Unit),
) {
    // Uses the shared fixed IMAGE_SIZE, so all short cards have images of the same size.
    Image(
        image = image,
        modifier = Modifier.size(IMAGE_SIZE),
    )

    SpacedColumn(1.unit) {
        Text(
            text = title,
            style = MaterialTheme.typography.h3
        )

        Text(
            text = description,
            style = MaterialTheme.typography.body1,
            color = CrystalPalette.General.secondaryText.current
        )

        actionsSection()
    }
}

/**
 * Renders the header of the connections section: [headerText], followed by the
 * state summary of [links] while the section is collapsed.
 */
@Composable
private fun RowScope.ConnectionsSectionRow(
    headerText: String,
    links: Collection<McpHostServerLink>,
    expanded: MutableState<Boolean>,
) {
    // The summary badges are hidden once the section is expanded, since the per-client rows then
    // show the same states.
    SpacedRow(2.unit) {
        Text(
            text = headerText
        )
        if (!expanded.value) {
            StatesPanel(links)
        }
    }
}

/**
 * Renders one row per link that has a client connection: the client pane and a badge
 * showing whether the connection failed, is connected or is still connecting.
 */
@Composable
private fun CollapsibleColumnScope.connectionsSectionColumn(
    links: Collection<McpHostServerLink>,
) {
    SpacedColumn(1.unit) {
        // Links without a client connection are skipped, and badges are chosen in the same order
        // as in StatesPanel: error, then connected, then connecting. This keeps the collapsed
        // counts consistent with these rows.
        links.forEach { link ->
            val connection = link.clientConnection ?: return@forEach
            SpacedRow(1.unit) {
                McpClientPane(link.clientPresentation())

                Spacer(modifier = Modifier.weight(1f))

                when {
                    connection.error != null -> {
                        ErrorBadge("Error")
                    }

                    McpClient.getClient(connection) != null -> {
                        ConnectedBadge("Connected")
                    }

                    else -> {
                        ConnectingBadge("Connecting")
                    }
                }
            }
        }
    }
}

/**
 * Renders a single MCP client "pane" (icon + name).
 *
 * If [McpHostPresentation.icon] is present, the icon is drawn first, followed by the client name.
 *
 * @param presentation Client metadata to display.
 */
@Composable
private fun RowScope.McpClientPaneContent(
    presentation: McpHostPresentation,
) {
    presentation.icon?.let {
        Icon(it)
    }

    Text(
        text = presentation.name,
    )
}

/**
 * Shows a badge with the client count for each state that has at least one client.
 */
@Composable
private fun RowScope.StatesPanelRow(connecting: Int, connected: Int, error: Int) {
    // For example, connecting 0, connected 2 and error 1 give a green "2 clients" badge and a red
    // "1 client" badge, and no yellow badge.
    if (connecting > 0) ConnectingBadge(clientsText(connecting))
    if (connected > 0) ConnectedBadge(clientsText(connected))
    if (error > 0) ErrorBadge(clientsText(error))
}
