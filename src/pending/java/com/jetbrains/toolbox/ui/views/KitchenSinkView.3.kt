package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.fileType.images.allKeys
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.allKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.platform.images.internal.allKeys
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun IconExplorer() {
    // Remembered so the four key lists are built once, not on every recomposition that zoom or
    // tint triggers.
    val items = remember {
        listOf(
            "Generic icons" to GenericImageKeys.allKeys(),
            "JB icons" to JetBrainsImageKeys.allKeys(),
            "Third party icons" to ThirdPartyImageKeys.allKeys(),
            "File type icons" to FileTypeImageKeys.allKeys(),
        )
    }

    var tint by remember { mutableStateOf(true) }
    Checkbox("Tint", tint, onChange = { tint = it })
    // Read in composition, so toggling the checkbox recolours every icon on the next
    // recomposition.
    val tintColor =
        if (tint) CrystalPalette.General.primaryIcon.current else Color.Unspecified

    var zoom by remember { mutableStateOf(1f) }
    SpacedRow(spacing = 0.75.unit) {
        RangeSlider("Zoom", zoom, 1f..5f, onChange = { zoom = it })
        // Enabled only from 1.5 upward, so a 0.25 step can take zoom no lower than 1.25, which
        // keeps it at or above the slider's lower bound of 1.
        IconButton(
            text = "-",
            onClick = { zoom -= 0.25f },
            enabled = zoom >= 1.5f,
        )
        IconButton(text = "+", onClick = { zoom += 0.25f })
    }

    // Each group gets its own heading and wrapping grid, in the order the list above gives.
    items.forEach { (title, keys) ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, Modifier.padding(top = 1.5.unit, bottom = 0.75.unit))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(1.unit),
                verticalArrangement = Arrangement.spacedBy(1.unit),
            ) {
                keys.forEach { key ->
                    Card {
                        // The tooltip shows the raw key after hovering for 600 ms. It is anchored
                        // to the cursor, bottom-end aligned and shifted 4 dp left and 4 dp down.
                        TooltipArea(
                            tooltip = {
                                Text(
                                    text = key.getKey().toString(),
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(235, 235, 235))
                                        .padding(8.dp)
                                )
                            },
                            delayMillis = 600,
                            tooltipPlacement = TooltipPlacement.CursorPoint(
                                alignment = Alignment.BottomEnd,
                                offset = DpOffset(-4.dp, 4.dp)
                            )
                        ) {
                            // first() throws if a key has no metadata entries, so every listed key
                            // must have at least one; the first entry is the one shown.
                            Image(
                                key,
                                key.allMetadata().first(),
                                modifier = Modifier
                                    .size(16.unit)
                                    .scale(zoom),
                                colorFilter = ColorFilter.tint(color = tintColor)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager) {
    // Buttons come first here and again in the Station and IDE Services views, so changes to
    // ButtonsComponents show up in all three.
    SpacedColumn(spacing = 3.unit) {
        Section("Buttons") { ButtonsComponents() }

        Section("Text fields and check boxes") {
            TextFieldAndCheckBoxesComponents(
                viewmodel = viewmodel,
                trayIconManager = trayIconManager
            )
        }

        Section("Tooltip") {
            TooltipComponents()
        }

        Section("Progressbars") {
            ProgressbarsComponents()
        }

        Section("Tabs") {
            TabsComponents()
        }

        Section("Dropdown") {
            DropdownComponents()
        }

    }
}

@Composable
private fun GatewayComponents(dialogManager: DialogManager) {
    SpacedColumn(spacing = 3.unit) {
        Section("Dialogs") { DialogsComponents(dialogManager = dialogManager) }
        Section("List") { ListComponents() }
        Section("Truncated text") { TruncatedTextComponents() }
    }
}

@Composable
private fun StationComponents(viewmodel: KitchenSinkViewModel) {
    SpacedColumn(spacing = 2.unit) {
        Section("Buttons") { ButtonsComponents() }
        Section("States") { StatesComponents(viewmodel = viewmodel) }
    }
}

@Composable
private fun IdeServicesComponents(viewmodel: KitchenSinkViewModel) {
    SpacedColumn(spacing = 2.unit) {
        Section("Buttons") { ButtonsComponents() }
        Section("Busy components") { BusyComponentsComponents(viewmodel = viewmodel) }
    }
}

@Composable
private fun UtilsComponents() {
    SpacedColumn(spacing = 3.unit) {
        Text("If you use markdown, make sure IntelliJ Markdown asset is loaded before making an async call")

        // This sample covers headings, emphasis, nested and ordered lists, a rule, a link, code,
        // inline HTML and a table.
        var markdown = "# This is h1 in black\n" +
                "## This is h2 in black\n" +
                "### This is h3 in black\n" +
                "\n" +
                "**This is bold text in black**\n" +
                "\n" +
                "*This is italic text in black*\n" +
                "\n" +
                "- This\n" +
                "  * is\n" +
                "    + a list with\n" +
                "      + four different colored circles as bullet points\n" +
                "\n" +
                "1. This\n" +
                "1. is\n" +
                "1. an ordered list in blue\n" +
                "\n" +
                "---" +
                "\n" +
                "\n" +
                "[This is a link](www.demo-site.example)\n" +
                "\n" +
                "`This is an inline code span`\n" +
                "\n" +
                "```\n" +
                "This is a fenced code block\n" +
                "```\n" +
                "\n" +
                "<br/>This is an inserted text<br/>\n" +
                "\n" +
                "*** This is bold and italic text ***\n" +
                "\n" +
                "This is a table:\n" +

                "| Col 1 | Col 2 | Col 3 |\n" +
                "| --- | --- | --- |\n" +
                "| A | B | C |\n" +
                "| D | E | F |"

        // Starts empty, so the HTML view shows nothing until the parse finishes.
        var renderedMarkdown by remember { mutableStateOf("") }

        // A constant key means this runs once when the composable enters composition. The markdown
        // string is never reassigned, so it is never parsed again.
        LaunchedEffect(true) {
            renderedMarkdown = IntelliJMarkdown.parseToHTML(markdown)
        }

        // Renders whatever has been parsed so far and recomposes once renderedMarkdown is set.
        HTML(modifier = Modifier.padding(8.unit), html = renderedMarkdown, textColor = CrystalPalette.General.primaryText.current)
    }
}
