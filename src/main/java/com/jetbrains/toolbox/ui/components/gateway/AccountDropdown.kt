package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.TooltipArea

/**
 * A dropdown for the user account and their actions.
 *
 * @param accountName The name of the user account.
 * @param modifier The modifier to apply to this dropdown.
 * @param borderColors The list of colors to create a gradient for the dropdown border.
 * @param anchor The content to display in the dropdown anchor; by default, it is the account name.
 * @param onLogOutRequest The log out button callback.
 */
@Composable
fun AccountDropdown(
    accountName: String,
    modifier: Modifier = Modifier,
    borderColors: List<Color> = DefaultAccountDropdownBorderColors,
    anchor: @Composable () -> Unit = {
        var isTextOverflown by remember { mutableStateOf(false) }
        TooltipArea(text = if (isTextOverflown) accountName else null) {
            // The tooltip shows the full name only when the single-line text is cut off with an
            // ellipsis; each layout pass updates this flag.
            Text(
                text = accountName,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                onTextLayout = { textLayoutResult ->
                    isTextOverflown = textLayoutResult.hasVisualOverflow
                },
            )
        }
    },
    onLogOutRequest: () -> Unit,
) {
    val i18n = localI18n.current
    val isDropdownExpanded = remember { mutableStateOf(false) }
    // Keyed on borderColors, so the tinted list is rebuilt only when the colors change; alpha 0.2f
    // gives about 0x33 of 0xFF opacity.
    val indicationBackgroundColors = remember(borderColors) {
        borderColors.map { it.copy(alpha = 0.2f) }
    }
    // Keyed on the tinted list, so Menu gets the same indication instance across recompositions.
    val anchorIndication = remember(indicationBackgroundColors) {
        AccountDropdownIndicationFactory(indicationBackgroundColors)
    }
    // Keyed on the label and callback, so the list is rebuilt only when either of them changes.
    val logOutLabel = i18n.tr("Log out")
    val menuItems = remember(logOutLabel, onLogOutRequest) {
        listOf(
            MenuItem(text = logOutLabel, onClick = { onLogOutRequest() }),
        )
    }
    // The state object itself is passed so Menu can toggle it, while the anchor reads its value.
    Menu(menuItems, expandedState = isDropdownExpanded, anchorIndication = anchorIndication) {
        // RoundedCornerShape(50) rounds each corner by 50 percent of the shorter side, giving a
        // pill-shaped gradient outline.
        SelectAnchor(
            expanded = isDropdownExpanded.value,
            modifier = modifier
                .border(
                    width = 1.dp,
                    brush = Brush.linearGradient(borderColors),
                    shape = RoundedCornerShape(50),
                ),
            padding = PaddingValues(
                start = 1.25.unit,
                top = 0.5.unit,
                end = 0.75.unit,
                bottom = 0.5.unit,
            ),
        ) {
            anchor()
        }
    }
}

/**
 * The default list of gradient colors for the [account dropdown][AccountDropdown] border.
 */
private val DefaultAccountDropdownBorderColors = listOf(
    Color(0xFFF1F653),
    Color(0xFF6AD9AF),
    Color(0xFF179CCF),
    Color(0xFF214DA7),
)
