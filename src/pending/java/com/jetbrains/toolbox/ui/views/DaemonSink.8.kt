package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.test.client.DaemonTestApi
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

// Members used here that are declared elsewhere in the file:
//   fun sendTestRequest(cs: CoroutineScope, statusMessage: MutableState<String?>, testApi: DaemonTestApi)
//   fun loadLevels(cs: CoroutineScope, isLoading: MutableState<Boolean>, statusMessage: MutableState<String?>, systemApi: DaemonSystemApi, loadedText: MutableState<String>, currentText: MutableState<String>)
//   fun setLevels(parsedLevels: Map<*, *>, cs: CoroutineScope, isLoading: MutableState<Boolean>, statusMessage: MutableState<String?>, systemApi: DaemonSystemApi, loadedText: MutableState<String>, currentText: MutableState<String>)
@Composable
private fun ThrowExceptionButtonContent(
    cs: CoroutineScope,
    testApi: DaemonTestApi,
    statusMessage: MutableState<String?>,
) {
    // Disabled only while the status text is exactly "Sending...", so any other status, or none,
    // leaves the button clickable.
    Button(
        { sendTestRequest(cs, statusMessage, testApi) },
        enabled = statusMessage.value != "Sending...",
        isDefaultButton = true,
    ) { Text("Throw exception") }
    // A null status hides the spacer as well as the text.
    statusMessage.value?.let { msg ->
        HSpacer(1.unit)
        Text(msg)
    }
}

// Reloads the logger levels whenever the section is asked to refresh.
private fun reloadLevelsHandler(
    cs: CoroutineScope,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    systemApi: DaemonSystemApi,
    loadedText: MutableState<String>,
    currentText: MutableState<String>,
): (FusEnums.UIGenerator) -> Unit = {
    loadLevels(cs, isLoading, statusMessage, systemApi, loadedText, currentText)
}

@Composable
private fun ColumnScope.LoggerLevelsFormatContent(
    currentText: MutableState<String>,
    cs: CoroutineScope,
    systemApi: DaemonSystemApi,
    parsedLevels: Map<*, *>,
    canApply: Boolean,
    isValidFormat: Boolean,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    loadedText: MutableState<String>,
) {
    Label("Format: category=LEVEL (one per line)")

    // Edits change only currentText. loadedText stays as it was until Load or Apply runs.
    BasicTextField(
        value = currentText.value,
        onValueChange = { currentText.value = it },
        modifier = Modifier
            .border(1.dp, CrystalPalette.General.primaryText.current)
            .padding(1.unit)
            .fillMaxWidth()
            .heightIn(8.unit, 24.unit),
        textStyle = LocalTextStyle.current.copy(
            color = CrystalPalette.General.primaryText.current,
            fontFamily = FontFamily.Monospace,
        ),
        cursorBrush = SolidColor(CrystalPalette.General.primaryText.current),
    )

    Row {
        alignedByBaseline {
            // Disabled while a load is running so that a second load cannot start on top of it.
            Button(
                { loadLevels(cs, isLoading, statusMessage, systemApi, loadedText, currentText) },
                enabled = !isLoading.value,
            ) { Text("Load") }
            HSpacer(1.unit)
            // Sends the parsedLevels passed in by the caller rather than re-parsing currentText on
            // click, and is gated only by canApply, not by isLoading.
            Button(
                { setLevels(parsedLevels, cs, isLoading, statusMessage, systemApi, loadedText, currentText) },
                enabled = canApply,
                isDefaultButton = true,
            ) { Text("Apply") }
            statusMessage.value?.let { msg ->
                HSpacer(1.unit)
                Text(msg)
            }
            // The format warning is independent of the status message, so both can show at once.
            if (!isValidFormat) {
                HSpacer(1.unit)
                Text("Invalid format", color = CrystalPalette.Statuses.redText.current)
            }
        }
    }
}
