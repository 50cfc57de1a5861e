package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.defaultTabHeight

@Composable
private fun LoadingMessage() {
    val localI18n = LocalI18n.current

    // Centered loader, lifted by the tab bar height
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Loader {
            BasicText(localI18n.tr("Loading…"))
        }
    }
}

@Composable
private fun ColumnHeader(
    count: Int,
    displayIndicators: Boolean,
    modifier: Modifier = Modifier,
    new: Boolean = false,
    content: @Composable () -> Unit
) {
    val localI18n = LocalI18n.current

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
        FastFadeInOut(displayIndicators) {
            BasicText(count.toString())
        }

        // The "New" label needs both flags, so it fades out together with the count.
        FastFadeInOut(displayIndicators && new) {
            BasicText(localI18n.tr("New"))
        }
    }
}

/**
 * Each side is divided as a Float and truncated toward zero, so IntSize(101, 50) / 2f gives
 * IntSize(50, 25). Dividing by 0f turns a positive side into Int.MAX_VALUE and a zero side into 0.
 */
private operator fun IntSize.div(value: Float): IntSize {
    return IntSize((width / value).toInt(), (height / value).toInt())
}

private fun InstalledToolViewState.matches(value: String): Boolean {
    // A query matching any one of name, version or build value is enough.
    return name.valueMatches(value) || version.valueMatches(value) || build.value.valueMatches(value)
}

/**
 * Stops at the first match, so the description is localized only when the name misses. An empty
 * toolNamesLookup adds no match.
 */
private fun SubscriptionViewState.matches(value: String, localI18n: I18n): Boolean {
    if (name.valueMatches(value))
        return true
    if (description.localize(localI18n).valueMatches(value))
        return true
    if (toolNamesLookup.any { it.valueMatches(value) })
        return true
    return false
}
