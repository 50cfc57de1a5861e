/*
 * Draws the header bar above a fenced code block: the block's language icon and name on the left,
 * and a copy button on the right. Clicking the button calls the caller's onCopy and switches the
 * button text from "Copy" to "Copied". A coroutine tied to this composition switches the text back
 * two seconds later. The only state kept here is the copied flag; the copying itself is done by
 * the caller.
 */
package com.jetbrains.toolbox.markdown.renderer.code

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.common.code.Languages
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.icons.LanguageIcon
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Pairs a half-transparent white with a black at 18% opacity; the row paints whichever one
 * `current` yields.
 */
private val MarkdownCodeFenceCommandPaletteBackground = ThemeColor(Color.White.copy(alpha = 0.5f), Color.Black.copy(alpha = 0.18f))

@Composable
public fun MarkdownCodeFenceCommandPalette(
    languageId: LanguageId,
    modifier: Modifier = Modifier,
    onCopy: () -> Unit,
) {
    // Remembered so the flag survives recomposition; only the button click sets it and the delayed
    // coroutine clears it.
    var hasCopied by remember { mutableStateOf(false) }
    // Coroutines from this scope are cancelled when the palette leaves composition, so a pending
    // reset then never runs.
    val scope = rememberCoroutineScope()

    // SpaceBetween pins the first child to the start and the button to the end.
    Row(
        modifier
            .fillMaxWidth()
            .background(MarkdownCodeFenceCommandPaletteBackground.current)
            .padding(horizontal = 1.5.unit, vertical = 0.25.unit)
            .heightIn(min = 3.5.unit),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Gives body2 to every Text below, both the language name and the button label, unless a
        // Text overrides it.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            // plain text fences show no language label
            if (languageId == Languages.text) {
                // With SpaceBetween a lone child would sit at the start, so this empty Spacer
                // keeps the button at the right edge.
                Spacer(Modifier)
            } else {
                HorizontalZebra(
                    spacing = 0.5.unit,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is looked up by the same name string that the label shows.
                    LanguageIcon(languageId.name, defaultIconSize, defaultIconSize, tint = Color.Unspecified)
                    Text(languageId.name)
                }
            }

            // onCopy runs before the label flips, so "Copied" appears only after the caller's copy
            // returns.
            Button(onClick = {
                onCopy()
                hasCopied = true
                // reset the "Copied" label after a short delay
                scope.launch {
                    delay(2.seconds)
                    hasCopied = false
                }
            }, text = true, padding = PaddingValues(horizontal = 1.unit, vertical = 0.5.unit)) {
                WithContentColor(CrystalPalette.General.primaryText) {
                    HorizontalZebra(
                        spacing = 0.5.unit,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(GenericImageKeys.copy)
                        Text(if (hasCopied) "Copied" else "Copy")
                    }
                }
            }
        }
    }
}
