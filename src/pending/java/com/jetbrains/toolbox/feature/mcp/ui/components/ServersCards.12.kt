package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.internal.Image
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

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
    icon: Image,
    isEnabled: Boolean,
    i18n: I18n,
    onToggle: (Boolean) -> Unit,
    title: String,
    description: String,
) {
    Image(icon, null, modifier = Modifier.size(32.dp, 32.dp))
    // The weight makes the text column take all the leftover width, which pushes the toggle to the
    // end of the row.
    SpacedColumn(1.5.unit, Modifier.weight(1f)) {
        FullServerCardHeaderTitleAndDescription(title, description)
    }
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
    image: Image,
    title: String,
    description: String,
    actionsSection: @Composable (() -> Unit),
) {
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
    SpacedRow(2.unit) {
        Text(
            text = headerText
        )
        // The summary shows only while collapsed, because the expanded column already gives each
        // connection its own badge.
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
        links.forEach { link ->
            val connection = link.clientConnection ?: return@forEach
            SpacedRow(1.unit) {
                McpClientPane(clientPresentation(link))

                // The weighted spacer takes the free width so the badge sits at the end of the row
                // whatever the client name's length.
                Spacer(modifier = Modifier.weight(1f))

                // Order matters: an error wins even when a client is also available, and
                // "Connecting" is only the fallback when there is neither an error nor a client.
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
    // Without an icon, only the name is drawn, with no placeholder in its place.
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
    // States with a zero count get no badge, so when all three counts are zero the row renders
    // nothing.
    if (connecting > 0) ConnectingBadge(clientsText(connecting))
    if (connected > 0) ConnectedBadge(clientsText(connected))
    if (error > 0) ErrorBadge(clientsText(error))
}
