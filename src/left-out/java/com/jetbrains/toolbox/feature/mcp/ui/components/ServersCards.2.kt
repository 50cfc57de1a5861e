/*
 * Renders read-only cards for MCP servers and a form that builds a stdio template config from a
 * map of user config parameters. Both cards look up the server's host links and hand the server,
 * its info and those links to content functions that lay out one column. The editing panel keeps
 * its view model across recompositions, follows its field list and form validity as state, and
 * draws one input per field. The Add Server button passes the view model's config to onCreate only
 * when validation passes.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun CustomServerFullCard(server: UserMcpServer) {
  val i18n = localI18n.current
  val config = server.serverConfig
  // Links are looked up again on every recomposition, since nothing here remembers them.
  val serverLinks = McpHostServerLink.hostServerLinks(server)

  SpacedColumn(1.unit) {
    customServerFullCardContent(server, i18n, config, serverLinks)
  }
}

@Composable
fun ServerFullCard(
  server: UserMcpServer,
  template: McpServerTemplate,
) {
  val templateInfo = template.info
  val serverLinks = McpHostServerLink.hostServerLinks(server)

  SpacedColumn(1.unit) {
    serverFullCardContent(server, templateInfo, serverLinks)
  }
}

@Composable
fun StdioTemplateEditingPanel(parameters: Map<String, DxtUserConfigParameter>, onCreate: (UserMcpServerConfig.StdioTemplateConfig) -> Unit) {
  Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,) {
    val i18n = localI18n.current
    val coroutineScope = rememberCoroutineScope()
    // Because remember has no keys, the view model is built once with the first i18n, scope and
    // parameters, and later values of these are not passed to it.
    val editorViewModel = remember { StdioTemplateEditorViewModel(i18n, coroutineScope, parameters) }
    // Collecting both flows as state recomposes the panel when validity or the field list changes.
    val isValid by editorViewModel.formIsValid.collectAsState()
    val fields by editorViewModel.fields.collectAsState()

    // One input control per field, chosen by the parameter type
    fields.forEach { fieldDescriptor ->
      when (fieldDescriptor.dxtConfig.type) {
        // A sensitive string gets a masked password input; any other string gets a plain text
        // input.
        DxtUserConfigParameterType.STRING -> {
          if (fieldDescriptor.dxtConfig.sensitive) {
            PasswordUserConfigField(fieldDescriptor)
          } else StringUserConfigField(fieldDescriptor)
        }

        DxtUserConfigParameterType.NUMBER -> NumberUserConfigField(fieldDescriptor)
        DxtUserConfigParameterType.BOOLEAN -> BooleanUserConfigField(fieldDescriptor)
        DxtUserConfigParameterType.FILE -> FileUserConfigField(fieldDescriptor)
        DxtUserConfigParameterType.DIRECTORY -> PathInputWithProjectPathOption(fieldDescriptor)
      }
    }

    // The button is enabled only while isValid is true, yet a click still calls validate again,
    // and toConfig runs only on a true result.
    val validate = { if (editorViewModel.validate()) onCreate(editorViewModel.toConfig()) }
    Button(localI18n.current.tr("Add Server"), enabled = isValid, onClick = validate)
  }
}
