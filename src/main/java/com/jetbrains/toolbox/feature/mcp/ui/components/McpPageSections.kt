/*
 * Builds the two island sections of the MCP page: the user's added servers and the server
 * templates available to add, plus a dialog for adding a custom server. Each section passes its
 * list to a two-column eager grid that picks a stdio or remote card by config type, or shows a
 * placeholder when the list is empty. Card actions either navigate to another screen or run a
 * database change that deletes servers or creates servers and OAuth auth requests. The available
 * section's header and the dialog share one MutableState<Boolean>: the header link sets it true,
 * and Create or Cancel set it false, which removes the dialog from composition.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest.ValueArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.ui.AddServerFromTemplateScreen
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.paste

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette

// Lays out all items eagerly in rows of [columns] equally wide cells.
@Composable
private fun NonlazyGrid(
    columns: Int,
    itemCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable (index: Int) -> Unit
) {
    // Rounds the row count up: 5 items in 2 columns give 5 / 2 = 2, plus 1 for the remainder of 1,
    // so 3 rows. With no items there are no rows. A columns value of zero would divide by zero, so
    // callers must pass a positive count.
    val rows = itemCount / columns + if (itemCount.mod(columns) > 0) 1 else 0
    Column(modifier = modifier) {
        repeat(rows) { rowId ->
            val firstIndex = rowId * columns
            // The bottom padding puts one unit of space under every row, including the last one.
            Row(modifier = Modifier.padding(bottom = 1.unit)) {
                // Every row emits a box for each column, even past the last item, so the empty
                // cells in a short final row keep the filled cells at the same weighted width as
                // the rows above.
                repeat(columns) { columnId ->
                    val index = firstIndex + columnId
                    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // This guard leaves the padding cells of the last row empty. For 5 items
                        // in 2 columns, index 5 is skipped.
                        if (index < itemCount) {
                            content(index)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ServerItem(server: UserMcpServer) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current

    // The lookup may give no template. In that case both card kinds receive a null templateInfo.
    val template = server.findTemplate()

    // Both remote kinds share one branch and both stdio kinds share the other. The only difference
    // is that remote cards also get a Relogin menu item.
    when (server.serverConfig) {
        is UserMcpServerConfig.RemoteConfig, is UserMcpServerConfig.RemoteTemplateConfig -> {
            val contextMenu = listOf(
                MenuItem(
                    text = i18n.tr("Delete"),
                    onClick = changeDatabase {
                        server.delete()
                    }
                ),
                MenuItem(
                    text = i18n.tr("Relogin"),
                    onClick = changeDatabase {
                        // Relogin runs in a single change: it removes any existing auth request
                        // for this server (the safe call makes a missing one a no-op) and then
                        // files a new OAuth request.
                        RemoteServerAuthRequest
                            .currentAuthRequest(server)
                            ?.delete()
                        RemoteServerAuthRequest.new(server, RemoteServerRequestedAuth.OAuth)
                    }
                ),
            )
            // The target screen is built during composition, and the card's click only navigates
            // to it.
            val entityScreen = Screen.EntityScreen.create(server)
            HttpServerShortCard(
                server = server,
                templateInfo = template?.info,
                onClick = { navigator.navigate(entityScreen) },
                menu = contextMenu
            )
        }
        is UserMcpServerConfig.StdioConfig, is UserMcpServerConfig.StdioTemplateConfig -> {
            val contextMenu = listOf(
                MenuItem(
                    text = i18n.tr("Delete"),
                    onClick = changeDatabase {
                        server.delete()
                    }
                ),
            )
            val entityScreen = Screen.EntityScreen.create(server)
            StdioServerShortCard(
                server = server,
                templateInfo = template?.info,
                onClick = { navigator.navigate(entityScreen) },
                menu = contextMenu
            )
        }
    }
}

@Composable
private fun TemplateItem(template: McpServerTemplate) {
    val navigator = LocalNavigator.current

    val templateId = template.templateId
    // Both template card kinds use this same screen for their add action.
    val templateScreen = AddServerFromTemplateScreen.create(template)
    when (template.config) {
        is McpServerTemplateConfig.Stdio -> StdioTemplateShortCard(
            templateId = templateId.value,
            templateInfo = template.info,
            onAdd = {
                navigator.navigate(templateScreen)
            }
        )

        is McpServerTemplateConfig.Remote -> HttpTemplateShortCard(
            templateId = templateId.value,
            templateInfo = template.info,
            onAdd = {
                navigator.navigate(templateScreen)
            },
            onLogin = changeDatabase {
                // Login skips the template screen. It creates a remote server from the template id
                // and immediately files an OAuth auth request for it, both in one database change.
                val newServer = UserMcpServer.newRemote(templateId = templateId)
                RemoteServerAuthRequest.new(newServer, RemoteServerRequestedAuth.OAuth)
            }
        )
    }
}

@Composable
fun AddedMcpServersSection(servers: List<UserMcpServer>) {
    Island(
        paddingValues = PaddingValues(start = 1.5.unit, top = 1.unit, end = 1.unit, bottom = 1.unit),
    ) {
        val title = LocalI18n.current.tr("My Servers")
        CollapsibleSection(
            titleContent = { Text(title, color = CrystalPalette.General.secondaryText.current) },
            accessibleContent = title,
            expanded = true,
            contentPadding = PaddingValues(0.dp)
        ) {
            val i18n = LocalI18n.current
            // When there are no servers, a centred hint replaces the grid and points the user to
            // the available section below.
            if (servers.isNotEmpty()) {
                NonlazyGrid(columns = 2,
                    itemCount = servers.size,
                    modifier = Modifier.fillMaxSize(),
                    content = { index -> ServerItem(servers[index]) })
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(2.unit),
                    contentAlignment = Alignment.Center
                ) {
                    EmptyListPlaceholder(i18n.tr("No servers added. Add one from the list below"))
                }
            }
        }
    }
}

@Composable
fun AvailableMcpServersSection(templates: List<McpServerTemplate>) {
    // Dialog visibility is remembered here so that the header link and the dialog's own buttons
    // toggle the same state.
    val dialogVisibleState = remember { mutableStateOf(false) }

    // The dialog is composed only while the flag is true. Closing it drops the dialog, along with
    // its remembered name, mode and view model.
    if (dialogVisibleState.value) {
        CreateNewServerDialog(dialogVisibleState)
    }

    Island(
        paddingValues = PaddingValues(start = 1.5.unit, top = 1.unit, end = 1.unit, bottom = 1.unit),
    ) {
        val i18n = LocalI18n.current
        CollapsibleSection(
            titleContent = { AvailableSectionHeader(dialogVisibleState) },
            accessibleContent = i18n.tr("Available servers"),
            expanded = true,
            contentPadding = PaddingValues(0.dp),
        ) {
            if (templates.isNotEmpty()) {
                // This grid uses the same two-column layout as the added-servers section, with one
                // card per template.
                NonlazyGrid(columns = 2,
                    itemCount = templates.size,
                    modifier = Modifier.fillMaxSize(),
                    content = { index ->
                        TemplateItem(templates[index])
                    })
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(2.unit),
                    contentAlignment = Alignment.Center
                ) {
                    EmptyListPlaceholder(i18n.tr("No MCP Servers Templates Available"))
                }
            }
        }
    }
}

@Composable
private fun RowScope.AvailableSectionHeader(dialogVisibleState: MutableState<Boolean>) {
    val i18n = LocalI18n.current

    Text(
        i18n.tr("Available"),
        color = CrystalPalette.General.secondaryText.current
    )

    // The weighted spacer takes up the free width of the header row, which pushes the link to the
    // far end. Using weight requires the RowScope receiver.
    Spacer(Modifier.weight(1f))

    Link(
        i18n.tr("Add custom server"),
        onClick = { dialogVisibleState.value = true }
    )
}

@Composable
private fun CreateNewServerDialog(dialogVisibleState: MutableState<Boolean>) {
    val i18n = LocalI18n.current

    // Every newly opened dialog starts in Local mode.
    var mode by remember { mutableStateOf(ServerMode.Local) }

    // Each branch has its own remember call site. Switching mode drops the other branch's
    // remembered view model, so going back to a mode starts with a fresh view model and its
    // earlier input is lost.
    val viewModel: CustomServerCardViewModel = when (mode) {
        ServerMode.Local -> {
            // This coroutine scope belongs to the Local branch and is cancelled when that branch
            // leaves composition, either on a switch to Remote or when the dialog closes.
            val scope = rememberCoroutineScope()
            remember { LocalCustomServerCardViewModel(scope) }
        }
        ServerMode.Remote -> remember { RemoteCustomServerCardViewModel() }
    }

    val clipboard = LocalClipboard.current
    HotkeyEffect(hotkey = paste) {
        println("Paste hotkey")
    }
    // The Create button stays disabled until the current mode's view model reports valid input.
    val isValid by viewModel.isValid().collectAsState()
    // The name is remembered outside the mode branches, so it survives switches between Local and
    // Remote.
    var tfv by remember { mutableStateOf(TextFieldValue("")) }
    // The primary action runs this change first and then hides the dialog. The name text and the
    // view model are passed through to addCustomServer.
    val create = changeDatabase { addCustomServer(tfv.text, viewModel) }
    Dialog(
        primaryButton = LocalI18n.current.tr("Create"),
        onPrimaryAction = { create(); dialogVisibleState.value = false },
        enabled = isValid,
        dismissButton = "Cancel",
        onDismissAction = { dialogVisibleState.value = false },
        titleContent = {
            androidx.compose.material.Text(
                text = i18n.tr("Add custom server"),
                modifier = Modifier.padding(defaultFieldPaddings),
                style = MaterialTheme.typography.h2
            )
        },
        content = {
            SpacedColumn(spacing = 1.unit, modifier = Modifier.fillMaxWidth()) {
                Field(label = {
                    Input(
                        value = tfv,
                        modifier = Modifier.requiredWidth(356.dp),
                        onValueChange = { tfv = it },
                        placeholder = i18n.tr("Name")
                    )
                })
                // The toggle writes the mode, which selects both the view model above and the
                // section that is shown below.
                Field(label = {
                    ToggleButtonGroup(
                        items = listOf(
                            ToggleButtonItem(ServerMode.Local, i18n.tr("Local")),
                            ToggleButtonItem(ServerMode.Remote, i18n.tr("Remote")),
                        ),
                        selected = mode,
                        onSelectedChange = { mode = it }
                    )
                }, supportingText = { Text("Supporting text") }
                )
                // The section is chosen by the runtime type of the view model, which always
                // matches the selected mode.
                when (viewModel) {
                    is LocalCustomServerCardViewModel -> LocalServerSection(viewModel)
                    is RemoteCustomServerCardViewModel -> RemoteServerSection(viewModel)
                }
            }
        }
    )
}

/**
 * Adds the server the custom-server dialog describes, as the Kitchen Sink's forms add theirs: a stdio server through a
 * [CustomStdioServerRequest] (empty argument rows and variables without a key left out), a remote one at its URL.
 */
private fun ChangeScope.addCustomServer(title: String, viewModel: CustomServerCardViewModel) {
    // A blank title becomes null. Example: argument rows "-y", "", null and "pkg" produce two
    // ValueArgumentRequests. For environment variables, a null value becomes an empty string, and
    // if two rows share a key the later row wins in associate. A null command is passed as an
    // empty string.
    when (viewModel) {
        is LocalCustomServerCardViewModel -> CustomStdioServerRequest.new(
            title = title.ifBlank { null },
            workingDirectory = null,
            command = viewModel.command.value.orEmpty(),
            arguments = viewModel.arguments.value.mapNotNull { it.state.value?.ifEmpty { null }?.let(::ValueArgumentRequest) },
            env = viewModel.environmentVars.value.filterNot { it.keyState.value.isNullOrEmpty() }
                .associate { it.keyState.value!! to ValueArgumentRequest(it.valState.value.orEmpty()) },
        )
        is RemoteCustomServerCardViewModel -> UserMcpServer.newCustomRemote(
            title.ifBlank { null },
            UserMcpServerConfig.RemoteConfig(viewModel.url.value.orEmpty(), viewModel.transport.value),
        )
    }
}

@Composable
private fun EmptyListPlaceholder(text: String) {
    // Empty-list hints use the same secondary text color as the section titles.
    Text(
        text,
        color = CrystalPalette.General.secondaryText.current
    )
}
