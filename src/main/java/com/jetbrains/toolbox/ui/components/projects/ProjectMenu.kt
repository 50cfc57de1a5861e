/*
 * Builds the menu entries for a project's "Open with" choice and joins menu sections with
 * separators. openWithMenuItems turns an ordered list of launch methods into a disabled header
 * plus one row per method, treating the first method as the current default. Choosing another
 * installed-tool method records it as the project's custom launch method through the
 * SafeProjectLauncher. delimited concatenates any number of item lists, dropping empty ones so no
 * stray separators appear.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.InstalledToolLaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.layout.HSpacer

fun openWithMenuItems(
    projectId: String,
    launchMethods: List<LaunchMethodViewState>,
    projectLauncher: SafeProjectLauncher,
    i18n: I18n,
): List<MenuItem> {
    // With zero or one launch method there is nothing to choose, so the section is empty and
    // delimited will skip it.
    if (launchMethods.size <= 1) {
        return emptyList()
    }
    // The header row is shown disabled, so it cannot be chosen.
    val header = listOf(MenuItem(i18n.tr("Open with:"), enabled = false, onClick = null))
    return header + launchMethods.mapIndexed { i, launchMethod ->
        val isDefault = i == 0
        MenuItem(
            text = launchMethod.name,
            content = { Row(verticalAlignment = Alignment.CenterVertically) {
                val alpha = if (isDefault) ContentAlpha.medium else 1f
                Image(launchMethod.icon, contentDescription = "Icon", modifier = Modifier.size(getUnit(3)), alpha = alpha)
                HSpacer(getUnit(1))
                Text(launchMethod.name, Modifier.requiredWidth(192.dp))
                HSpacer(getUnit(1))
                val checkmarkModifier = Modifier.size(getUnit(2))
                if (isDefault) {
                    Icon(GenericImageKeys.Checkmark, "Selected", modifier = checkmarkModifier)
                } else {
                    // A blank spacer the size of the checkmark keeps the text column aligned
                    // across rows.
                    Spacer(checkmarkModifier)
                }
            } },
            onClick = if (!isDefault && launchMethod is InstalledToolLaunchMethodViewState) {
                { projectLauncher.setCustomLaunchMethod(ProjectId(projectId), launchMethod.launchMethodId) }
            } else {
                null
            }
        )
    }
}

fun delimited(vararg items: List<MenuItem>): List<MenuItem> {
    val nonEmpty = items.filter { it.isNotEmpty() }
    // A separator goes before every section but the first, e.g. sections [a], [], [b, c] give a,
    // separator, b, c.
    return nonEmpty.mapIndexed { idx, items ->
        if (idx != 0){
            listOf(MenuSeparator()) + items
        } else {
            items
        }
    }.flatten()
}
