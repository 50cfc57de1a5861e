/*
 * Builds placeholder text by cycling through four fixed sentences until the requested count is
 * reached, then shows them as one Text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

val LoremIpsumSentences = listOf(
    "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
    "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
    "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.",
    "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum."
)

@Composable
fun LoremIpsum(sentenceCount: Int = LoremIpsumSentences.size) {
    // Zero or negative counts still show one sentence.
    val actualCount = sentenceCount.coerceAtLeast(1)
    // For 10 sentences this gives 2 full passes plus 2 leftover sentences, so 4 + 4 + 2 = 10.
    val fullRepeatCount = actualCount / LoremIpsumSentences.size
    val remainingElements = actualCount % LoremIpsumSentences.size

    val sentences = buildList {
        repeat(fullRepeatCount) { addAll(LoremIpsumSentences) }
        addAll(LoremIpsumSentences.take(remainingElements))
    }

    // Sentences are joined with single spaces into one paragraph.
    Text(sentences.joinToString(" "))
}
