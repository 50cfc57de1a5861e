/*
 * Renders a card for an installed tool. It shows the tool's icon, name, version and build number,
 * a copy-to-clipboard button that appears on hover, an optional what's-new link, and a button that
 * opens the tool's log files. ToolCard keeps two pieces of state: hover and log-file existence. A
 * LaunchedEffect runs the supplied existence check and stores its result, which decides whether
 * the log button is enabled or wrapped disabled in an explanatory tooltip. ShowLogFileButton runs
 * its click action in a coroutine and stays disabled until that action returns.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.ui.images.EmptyUiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ToolCard(
    about: InstalledToolAboutViewState,
    contentPadding: PaddingValues? = PaddingValues(0.dp, 0.dp),
    onLogFileExistenceCheck: suspend () -> Boolean,
    onShowLogFiles: suspend () -> Unit
) {
    // Starts false, so the log button renders disabled inside the tooltip until the check in the
    // LaunchedEffect below returns true.
    val doesLogFileExist = remember { mutableStateOf(false) }
    val hovered = remember { mutableStateOf(false) }
    val i18n = localI18n.current
    val whatsNewInTool = about.whatsNewInTool
    // Hover is tracked over the whole card, not just the version row, and drives the copy button's
    // fade in the description.
    val hoverModifier = Modifier.hoverable(onEnter = { hovered.value = true }, onExit = { hovered.value = false })


    Card(
        name = {
             Text(about.toolName)
        },
        icon = { size ->
            Image(about.icon?.getImage()?.uiImage ?: EmptyUiImage, modifier = Modifier.size(size))
        },
        contentPadding = contentPadding ?: PaddingValues(0.dp),
        modifier = hoverModifier,
        description = {
            Row(modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // With versionName "2.0" and a build value of 123 this reads "2.0 (123)".
                Text("${about.versionName} (${about.buildNumber.value})")
                HSpacer(getUnit(0.5))
                FastFadeInOut(visible = hovered.value) {
                    // The copied text adds the tool name in front, for example "Foo 2.0 (123)".
                    CopyToClipboardButton(
                        textToCopy = "${about.toolName} ${about.versionName} (${about.buildNumber.value})",
                        contentDescription = "Copy ${about.toolName} version to clipboard",
                        tint = CrystalPalette.General.secondaryText.current
                    )
                }
            }
        },
        links = {
            // The what's-new link, when there is one, comes before the log-files button.
            whatsNewInTool?.let {
                WhatsNewInToolLink(
                    state = whatsNewInTool,
                    sourceForFUS = FusEnums.UISource.TOOL_SETTINGS,
                )
            }
            if (doesLogFileExist.value) {
                ShowLogFileButton(
                    enabled = true,
                    onShowLogFiles
                )
            } else {
                TooltipArea(
                    text = i18n.tr("Failed to locate the log files for {{appName}}", "appName" to about.toolName)
                ) {
                    ShowLogFileButton(
                        enabled = false,
                        onShowLogFiles
                    )
                }
            }
        },
    )
    // Keyed on about, so the existence check reruns whenever a different about state is passed in.
    // The running check is cancelled if the card leaves composition.
    LaunchedEffect(about) {
        doesLogFileExist.value = onLogFileExistenceCheck()
    }
}

@Composable
private fun ShowLogFileButton(
    enabled: Boolean,
    onClick: suspend () -> Unit
) {
    val i18n = localI18n.current
    // Keyed on enabled, so a change of the parameter recreates the local flag with the new value.
    // A click can then turn it off for a while without touching the parameter.
    val clickable = remember(enabled) { mutableStateOf(enabled) }
    val scope = rememberCoroutineScope()
    Button(
        i18n.tr("Show log files"),
        enabled = clickable.value,
    ) {
        // The button stays disabled while the click action is running
        clickable.value = false
        // The flag is set back to true only after onClick returns, so further clicks during a slow
        // action have no effect.
        scope.launch {
            onClick()
            clickable.value = true
        }
    }
}
