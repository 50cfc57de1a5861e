package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationConfigurationRequest
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.VSpacer

// Lists each MCP client application with its controls and state.
@Composable
private fun CollapsibleColumnScope.applicationsContent(mcpClientApplications: McpClientApplications) {
    // Remembered so the click handler keeps its identity across recompositions.
    Button(remember(mcpClientApplications) { { mcpClientApplications.scheduleDetection() } }, small = true) { Text("Detect Now") }
    // Sorting by eid gives a stable order whatever order all() returns.
    for (application in McpClientApplication.all().sortedBy { it.eid }) {
        // Keying by eid keeps each row's remembered state tied to its entity when applications are
        // added, deleted or reordered.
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
                        // Change is disabled while a configuration request for this application is
                        // still current, so a second request cannot be started on top of it.
                        val enabled = McpClientApplicationConfigurationRequest.currentRequest(application) == null
                        // Keyed on the application so the same lambda is handed to changeDatabase
                        // on every recomposition and is rebuilt only when the row's entity
                        // changes.
                        val changeAction = remember(application) {
                            { changeScope: ChangeScope ->
                                applicationChangeAction(application, changeScope)
                            }
                        }
                        Button(changeDatabase(changeAction), enabled = enabled, small = true) { Text("Change") }
                    }
                }
            }
        }
    }
}
