package org.jetbrains.crystal

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import com.jetbrains.app.desktop.compose.unit
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A line between the sections of a [Select].
 */
class SelectSeparator : ISelectItem<Nothing>, Separator {
    override val enabled: Boolean get() = false
    override val content: @Composable (Boolean) -> Unit = {
        Divider(Modifier.padding(vertical = 0.5.unit), color = CrystalPalette.General.secondaryBorder.current)
    }
}

/**
 * Builds the entries of a [Select] in sections: each section starts with its title (if any), and a
 * separator stands between sections; empty sections are left out.
 */
class SelectItemListBuilder internal constructor() {
    internal val entries = mutableListOf<ISelectItem<*>>()

    fun section(title: String? = null, block: SelectItemListBuilder.() -> Unit) {
        val section = SelectItemListBuilder().apply(block).entries
        if (section.isEmpty()) return
        if (entries.isNotEmpty()) entries += SelectSeparator()
        if (title != null) entries += SelectSectionTitle(title)
        entries += section
    }

    fun item(item: ISelectItem<*>) {
        entries += item
    }

    fun items(items: List<ISelectItem<*>>) {
        entries += items
    }
}

/**
 * The entries [block] builds, for a [Select] of any value type.
 */
@Suppress("UNCHECKED_CAST")
fun selectItems(block: SelectItemListBuilder.() -> Unit): List<ISelectItem<Nothing>> =
    SelectItemListBuilder().apply(block).entries as List<ISelectItem<Nothing>>
