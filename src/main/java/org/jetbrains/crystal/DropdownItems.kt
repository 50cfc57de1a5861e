package org.jetbrains.crystal

import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys

/**
 * One entry of a [Dropdown]. The Boolean passed to [content] is true when the entry is drawn in
 * the anchor (the selected value) rather than in the open list.
 */
interface DropdownItem {
    val enabled: Boolean get() = true
    val clickable: Boolean get() = enabled && !readOnly
    val readOnly: Boolean get() = false
    val unsafe: Boolean get() = false
    val tooltip: String? get() = null
    val accessibleContent: String? get() = null
    val testTag: String? get() = null
    val content: @Composable (Boolean) -> Unit
}

/**
 * Marker for entries drawn as a separating line.
 */
interface Separator

/**
 * A menu entry: shows [text] (or [content]) and runs [onClick] when chosen.
 */
open class MenuItem(
    val text: String? = null,
    override val enabled: Boolean = true,
    override val unsafe: Boolean = false,
    override val tooltip: String? = null,
    override val accessibleContent: String? = text,
    override val testTag: String? = null,
    val isDelimiter: Boolean = false,
    val onClick: (() -> Unit)? = null,
    override val content: @Composable (Boolean) -> Unit = { Text(text.orEmpty()) },
) : DropdownItem {
    override val clickable: Boolean get() = enabled && !isDelimiter
}

/**
 * A line between groups of menu entries.
 */
class MenuSeparator : MenuItem(isDelimiter = true, onClick = null, content = {}), Separator

/**
 * An entry of a [Select], of values of type [T].
 */
interface ISelectItem<out T> : DropdownItem

/**
 * A selectable [value], drawn by [content].
 */
class SelectItem<T>(
    val value: T,
    override val enabled: Boolean = true,
    override val unsafe: Boolean = false,
    override val tooltip: String? = null,
    override val accessibleContent: String? = null,
    override val testTag: String? = null,
    override val content: @Composable (Boolean) -> Unit,
) : ISelectItem<T> {
    /**
     * A value shown as the plain [label].
     */
    constructor(label: String, value: T, enabled: Boolean = true, testTag: String? = null) :
        this(value, enabled, accessibleContent = label, testTag = testTag, content = { Text(label) })
}

/**
 * What made the user's choice: pointer, keyboard, a hotkey, typing, or the window gaining focus.
 */
enum class EventGenerator {
    Mouse,
    Keyboard,
    Hotkey,
    UserInput,
    WindowFocus,
}

/**
 * A menu entry that opens the further entries [children] beside it; its own anchor takes the
 * click, so choosing it opens the children instead of closing the menu.
 */
class SubMenuItem(label: String, val children: List<MenuItem>) : MenuItem(
    text = label,
    onClick = null,
    content = {
        Menu(children, offset = DpOffset(0.dp, 0.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f, fill = false))
                Icon(GenericImageKeys.chevronRight, contentDescription = null)
            }
        }
    },
)
