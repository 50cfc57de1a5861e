/*
 * Builds the "Scroll to end" label, whose inline icon placeholder is filled by a right-arrow icon
 * turned to point down.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText

/**
 * The 90-degree rotation comes before the caller's modifier in the chain, so the caller's sizing
 * or padding is added after the turn.
 */
private val arrowRightIcon = @Composable { iconModifier: Modifier ->
  Icon(
    key = GenericImageKeys.arrowRight,
    modifier = Modifier.rotate(90f).then(iconModifier)
  )
}

@Composable
internal fun ScrollToEndLabel() {
  TaggedText(
    text = "[icon]arrow-down[/icon] Scroll to end",
    inlineIcons = mapOf("arrow-down" to arrowRightIcon)
  )
}
