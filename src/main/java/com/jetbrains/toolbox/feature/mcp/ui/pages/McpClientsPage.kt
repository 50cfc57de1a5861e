/*
 * Shows a page of MCP client applications: a header with a rescan link, a section of JetBrains
 * tools that are connected, and one row per client application. McpClientsPage gathers the data.
 * It maps transient IntelliJ clients to tool states through the tool manager, sorts client
 * applications by eid, and marks as active those whose auth matches a live server session. It
 * passes each application, with that active set, to McpClientApplicationView. Each row shows
 * status markers, a properties menu and, depending on state, a button. The menu and the button
 * start a configuration request through changeDatabase only when currentRequest returns null for
 * that application.
 */
package com.jetbrains.toolbox.feature.mcp.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationConfigurationRequest
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.server.McpServerSession
import com.jetbrains.toolbox.feature.mcp.station.comms.server.IntellijTransientClientApplication
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The text is passed both as the item's text argument and as a Text in its content row, beside the
 * icon.
 */
private fun MenuItemWithIcon(icon: ImageKey, text: String, onClick: () -> Unit): MenuItem = MenuItem(
  onClick = onClick,
  text = text,
) {
  SpacedRow(1.unit) {
    Icon(icon)
    Text(text)
  }
}

@Composable
private fun McpClientApplicationView(application: McpClientApplication, activeApplications: Set<McpClientApplication>) {
  val i18n = localI18n.current

  SpacedRow(1.5.unit, verticalAlignment = Alignment.CenterVertically) {
    Image(application.image(), modifier = Modifier.size(32.dp))
    Text(application.name(), fontWeight = FontWeight.SemiBold)

    // is this client active?
    if (application in activeApplications) {
      // Membership comes from the caller, which counts an application as active when its auth
      // appears among the current server sessions' auths.
      ConnectionStatus(ConnectionStatus.Active)
    }

    // Only CONFIGURATION_ERROR adds a marker here, so an active application whose configuration
    // failed shows both the Active and the Error marker.
    when (application.state) {
      McpClientApplication.State.DETECTED -> {
      }

      McpClientApplication.State.CONFIGURED -> {
      }

      McpClientApplication.State.CONFIGURATION_ERROR -> {
        ConnectionStatus(ConnectionStatus.Error)
      }
    }

    // Remembered per row so the open or closed state survives recomposition; ItemMenu reads and
    // writes it through expanded.
    val menuOpen = remember { mutableStateOf(false) }
    // The list is rebuilt on every recomposition. With auth and no current request it holds
    // Disconnect, separator and Configure again, and all three are kept.
    val menuItems = buildList<MenuItem> {
      if (application.auth != null) {
        add(MenuItemWithIcon(GenericImageKeys.close, "Disconnect from Toolbox MCP") {
          // no action is attached yet
        })
      }

      add(MenuSeparator())

      val appRequest = McpClientApplicationConfigurationRequest.currentRequest(application)
      if (appRequest == null) {
        add(MenuItemWithIcon(GenericImageKeys.restart, "Configure again", onClick = changeDatabase {
          McpClientApplicationConfigurationRequest.new(application = application)
        }))
      }

      // a separator with too few items around it is dropped
      if (size <= 2) {
        // The trim cases: without auth but with no request, separator plus Configure again becomes
        // just Configure again. With auth and a request, only Disconnect remains. With neither,
        // the list ends up empty, which disables the menu below.
        removeIf { it is MenuSeparator }
      }
    }

    // The weighted spacer takes the free width, pushing the button and menu to the row's right
    // end.
    Spacer(Modifier.weight(1f))

    when (application.state) {
      McpClientApplication.State.DETECTED -> {
        // A Configure button appears only while no request exists, so a second click cannot start
        // another request until currentRequest returns null again.
        if (McpClientApplicationConfigurationRequest.currentRequest(application) == null) {
          Button("Configure", primary = true, onClick = changeDatabase { McpClientApplicationConfigurationRequest.new(application = application) })
        }
      }

      McpClientApplication.State.CONFIGURED -> {
      }

      McpClientApplication.State.CONFIGURATION_ERROR -> {
        if (McpClientApplicationConfigurationRequest.currentRequest(application) == null) {
          Button("Retry configuration", primary = true, onClick = changeDatabase { McpClientApplicationConfigurationRequest.new(application = application) })
        }
      }
    }

    ItemMenu(
      i18n.tr("Properties"),
      menuItems,
      enabled = menuItems.isNotEmpty(),
      expanded = menuOpen,
    ) { tooltip ->
      MoreIcon(tooltip, i18n.tr("Properties"))
    }
  }
}

/**
 * McpClientsPage composes the whole page and re-reads all client, tool and session data on each
 * recomposition.
 */
@Composable
fun McpClientsPage(
    mcpClientApplications: McpClientApplications,
    toolManager: ToolManager,
) {
  Island(
    Modifier.fillMaxSize(),
    paddingValues = PaddingValues(2.unit),
  ) {
    Column {
      val i18n = localI18n.current
      Row(
        modifier = Modifier.padding(bottom = 2.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        Text(i18n.tr("Available clients"), color = CrystalPalette.General.secondaryText.current)

        Spacer(modifier = Modifier.weight(1f))

        Link(
          text = i18n.tr("Rescan clients"),
          onClick = {
            mcpClientApplications.scheduleDetection()
          },
        )
      }

      val intellijClients = IntellijTransientClientApplication.all()
      // The mapping is recomputed only when intellijClients differs from the previous key. Clients
      // without an ideConnection, without a channel id, or whose id has no entry in
      // toolManager.state are dropped.
      val intellijAppToolStates = remember(intellijClients) {
        intellijClients
          .mapNotNull {
            it.ideConnection?.let { ideConnection -> toolManager.tryFindChannelId(ideConnection) }
          }
          // it can be null if the application transiently connected but it wasn't a tool or its channel object is no longer known
          .mapNotNull {
            toolManager.state[it]
          }
      }
      // collectAsState subscribes to each tool state, so a change in any tool recomposes this page
      // with its current tool.
      val intellijAppTools = intellijAppToolStates.map { it.collectAsState().value.tool }

      if (intellijAppTools.isNotEmpty()) {
        SpacedRow(1.5.unit, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 1.unit)) {
          SecondaryText("JetBrains products")
        }

        Row(
          modifier = Modifier.padding(start = 4.unit, top = 1.unit, bottom = 2.unit),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top
        ) {
          SpacedColumn(2.unit) {
            intellijAppTools.forEach { app ->
              SpacedRow(1.5.unit, verticalAlignment = Alignment.CenterVertically) {
                // The icon is optional; without one the row starts with the tool name.
                app.icon?.let { Image(it.getImage().uiImage, modifier = Modifier.size(3.unit)) }
                Text(app.toolName, fontWeight = FontWeight.SemiBold)

                SecondaryText(app.versionName)

                // Every listed tool is shown as Active, since only tools reached through a
                // transient connection get here.
                ConnectionStatus(ConnectionStatus.Active)
              }
            }
          }
        }
      }

      // Sorting by eid keeps the row order stable across recompositions.
      val mcpClients = McpClientApplication.all()
        .sortedBy { it.eid }

      val auths = McpServerSession.all().map { it.auth }
      // A set, so the membership check in each row does not scan the list.
      val activeApplications = mcpClients.filter { it.auth in auths }.toSet()

      SpacedColumn(2.unit) {
        for (application in mcpClients) {
          McpClientApplicationView(application, activeApplications)
        }
      }
    }
  }
}
