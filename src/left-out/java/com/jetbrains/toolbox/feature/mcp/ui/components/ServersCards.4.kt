/*
 * Renders the body and header pieces of MCP custom server cards in Compose. A local server card
 * collects argument and environment variable flows from its view model and, for each entry, draws
 * an editor row followed by a button group that the view model supplies for that entry. A remote
 * card collects a URL field state and draws one text field that reports edits back through that
 * field. The two header composables lay out an icon, a text column and a weighted spacer that
 * pushes trailing content to the far edge. That trailing content is either caller-supplied or an
 * enable switch with a tooltip.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

@Composable
fun LocalServerSection(viewModel: LocalCustomServerCardViewModel) {
    val i18n = localI18n.current
    // The layout direction is read once here and handed to every GroupButtons call below, because
    // GroupButtons takes it as a parameter rather than reading it itself.
    val layoutDirection = LocalLayoutDirection.current
    // Each collected flow recomposes this section when it emits. A null or empty list fails the
    // any() check, so that whole labeled section is left out.
    val arguments by viewModel.arguments.collectAsState()
    val environmentVars by viewModel.environmentVars.collectAsState()

    SpacedColumn(gap = getUnit(1)) {

        // Arguments
        if (arguments?.any() == true) {
            LabeledSection(
                label = i18n.getString("mcp.customServersContent.arguments"),
                levelOfSecondarySpacing = getUnit(0.5),
            ) {
                // Each argument gets its own button view model, looked up during composition. The
                // editor row and its buttons are emitted as siblings inside the section, not
                // wrapped together in one row.
                arguments?.forEach { argument ->
                    val buttonVM = viewModel.getArgumentButtonViewModel(argument)
                    ArgumentLine(argument)
                    GroupButtons(buttonVM, layoutDirection)
                }
            }
        }

        // Environment variables
        if (environmentVars?.any() == true) {
            LabeledSection(
                label = i18n.getString("mcp.customServersContent.environmentVariables"),
                levelOfSecondarySpacing = getUnit(0.5),
            ) {
                environmentVars?.forEach { environmentVariable ->
                    val buttonVM = viewModel.getEnvironmentButtonViewModel(environmentVariable)
                    EnvironmentVariableLine(environmentVariable)
                    GroupButtons(buttonVM, layoutDirection)
                }
            }
        }
    }
}

@Composable
private fun EnvironmentVariableLine(envVar: LocalServerEnvironmentVariable) {
    val i18n = localI18n.current
    Field {
        Text(i18n.getString("mcp.customServersContent.environmentVariable"))
        SpacedRow(gap = getUnit(0.5)) {
            // Key and value both take weight 1f, so they split the row width left over after the
            // "=" text equally between them.
            Field2ComboBoxEditor(
                value = envVar.key,
                modifier = Modifier.weight(1f),
            )
            Text("=")
            Field2ComboBoxEditor(
                value = envVar.value,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun ArgumentLine(argument: LocalServerArgument) {
    SpacedRow(gap = getUnit(0.5)) {
        Field2ComboBoxEditor(
            value = argument.value,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
fun RemoteServerSection(viewModel: RemoteCustomServerCardViewModel) {
    SpacedColumn(gap = getUnit(1)) {
        // The initial value of null means nothing is drawn inside the column until urlField emits
        // a non-null field.
        val url by viewModel.urlField.collectAsState(null)

        // URL
        url?.let { field ->

            field.apply {

                // Label
                val i18n = localI18n.current
                // Inside apply, value, errorMessage, isEnabled and onValueChanged all resolve
                // against the collected field. The text field therefore shows that field's state
                // and sends each edit back to it.
                LabeledSection(
                    label = i18n.getString("mcp.customServersContent.URL"),
                    levelOfSecondarySpacing = getUnit(0.5),
                ) {

                    // Value
                    Field2TextField(
                        value = value,
                        modifier = Modifier.fillMaxWidth(),
                        error = errorMessage,
                        enabled = isEnabled,
                        onValueChange = { onValueChanged(it) }
                    )
                }
            }
        }
    }
}

@Composable
private fun TemplateFullCardHeader(
    title: String,
    description: String,
    icon: Image,
    version: String? = null,
    developer: String? = null,
    alignedContent: @Composable () -> Unit,
) {

    // Header
    SpacedRow(gap = getUnit(1.5)) {

        // Logo
        IconLabel(icon = icon, iconSize = getUnit(6))

        // Name, developer and description
        Column(modifier = Modifier.padding(horizontal = getUnit(1), vertical = getUnit(0.5))) {

            // Name and version
            SpacedRow {
                Text(text = title, style = JetTheme.typography.primaryL)
                // A null version or developer renders as an empty Text rather than being skipped,
                // so the column keeps the same slots whether or not they are set.
                Text(text = version.orEmpty(), style = JetTheme.typography.secondaryS)
            }

            Spacer(modifier = Modifier.height(getUnit(0.25)))

            // Developer
            Text(text = developer.orEmpty(), style = JetTheme.typography.secondaryS)

            Text(text = description, style = JetTheme.typography.primaryM)
        }

        // The weighted spacer absorbs the row's leftover width, which places alignedContent at the
        // trailing edge, or the leading edge in right-to-left layouts.
        Spacer(modifier = Modifier.weight(1F))

        // Aligned content
        alignedContent()
    }
}

@Composable
private fun ServerFullCardHeader(
    title: String,
    description: String,
    icon: Image,
    isEnabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val i18n = localI18n.current

    // Header
    SpacedRow(
        gap = getUnit(3),
        modifier = Modifier.padding(horizontal = getUnit(2), vertical = getUnit(2)),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Logo
        IconLabel(icon = icon, iconSize = getUnit(6))

        // Name and description
        Column(modifier = Modifier.padding(horizontal = getUnit(1), vertical = getUnit(0.5))) {

            Text(text = title, style = JetTheme.typography.primaryL)

            Spacer(modifier = Modifier.height(getUnit(0.25)))

            Text(text = description, style = JetTheme.typography.primaryM)
        }

        Spacer(modifier = Modifier.weight(1F))

        // Status
        val tooltip = i18n.getString(if (isEnabled) "mcp.setup.enabledTooltip" else "mcp.setup.disabledTooltip")
        Tooltip(tooltip = { Text(text = tooltip) }) {
            JetSwitch(
                checked = isEnabled,
                onCheckedChange = onToggle
            )
        }
    }
}
