package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.internal.Diagnostics
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.actions.LocalDirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.UIActions
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun RowScope.collapsibleSectionTitle() {
    Text("Internal")
}

@Composable
fun RowScope.pluginsSourceLabel() {
    Label("Plugins source:")
}

@Composable
fun RowScope.toolFeedSourceLabel() {
    Label("Tool feed source:")
}

@Composable
fun remoteFeedDescription() {
    Text("Remote feed that is distributed for end users", color = LocalContentColor.current)
}

@Composable
fun productionText() {
    Text("Production")
}

@Composable
fun remoteTestingFeedDescription() {
    Text("Remote feed that is used for testing purposes", color = LocalContentColor.current)
}

@Composable
fun stagingText() {
    Text("Staging")
}

@Composable
fun fileText() {
    Text("File")
}

@Composable
fun urlText() {
    Text("URL")
}

@Composable
fun enableMcpHubText(textModifier: Modifier) {
    Text("Enable MCP hub", modifier = textModifier)
}

@Composable
fun ColumnScope.mcpClientDescription() {
    Text("Connect Toolbox to configured servers as an MCP client and allow other applications to connect to Toolbox as an MCP server")
}

@Composable
fun RowScope.connectIjText() {
    Text("Connect IJ to Toolbox MCP")
}

@Composable
fun enableMcpKitchenSinkText(textModifier: Modifier) {
    Text("Enable MCP kitchen sink", modifier = textModifier)
}

@Composable
fun ColumnScope.kitchenSinkDescription() {
    Text("Enables internal MCP screen for debugging purposes")
}

@Composable
fun detectUiFreezesText(modifier: Modifier) {
    Text("Detect UI freezes", modifier = modifier)
}

@Composable
fun ColumnScope.increasedCpuDescription() {
    Text("Leads to increased CPU usage", color = CrystalPalette.Statuses.yellowText.current)
}

@Composable
fun ColumnScope.kitchenSinkShortcutHint() {
    val resolver = LocalDirectShortcutResolver.current

    // Only the first bound hotkey is shown. If the action has no direct hotkey, "?" is shown in
    // its place.
    val kitchenSinkHotkey =
        resolver.allDirectHotkeys(UIActions.navigateToKitchenSink).firstOrNull()?.let { format(it) } ?: "?"

    SecondaryText("Use the $kitchenSinkHotkey shortcut for quick access to the screen")
}

@Composable
fun RowScope.throwExceptionLink() {
    val appCs = LocalAppCoroutineScope.current
    // The exception is raised inside a coroutine on the scope from LocalAppCoroutineScope, so it
    // surfaces through that scope's handling rather than from the click handler.
    Link("Throw Exception", onClick = {
        appCs.launch { throwExceptionInCoroutine() }
    })
}

@Composable
fun RowScope.fillMemoryLink() {
    Icon(GenericImageKeys.warning, tint = CrystalPalette.Statuses.yellow.current)
    HSpacer(1.unit)
    // Passed as a method reference, so the click calls Diagnostics.fillHeapWithZeros directly,
    // with no confirmation step. The warning icon before it is the only cue.
    Link("Fill all the memory and die", onClick = Diagnostics::fillHeapWithZeros)
}

@Composable
fun RowScope.throwInsideComposeLink() {
    // Kept in remember so the flag survives recomposition. Setting it from the click handler
    // schedules a recomposition, and the throw then happens during composition, not inside the
    // click callback.
    var throwFromCompose by remember { mutableStateOf(false) }

    // Once the flag is true, every recomposition of this function throws.
    if (throwFromCompose) {
        throw Exception("Hello! I'm from @Composable.")
    }

    Link("Throw Exception inside Compose", onClick = { throwFromCompose = true })
}

@Composable
fun RowScope.closeWindowLink() {
    val window = LocalWindowDescriptor.current
    // The window is closed first, then runBlocking holds the click handler's thread until
    // runGarbageCollection returns.
    Link("Close window and run GC", onClick = {
        window.close()
        runBlocking { runGarbageCollection() }
    })
}

@Composable
fun AnimatedVisibilityScope.statisticsDisabledText() {
    SecondaryText("Sending of statistics is disabled")
}
