/*
 * Keeps reusable composable lambdas in fields, so each one is created once and then shared.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.TaggedText

internal object `ComposableSingletons$McpPageSectionsKt` {
    // Empty content slot
    internal val `lambda$1916874625`: @Composable () -> Unit = {}

    /**
     * The bracket tags mark the link span, and clicking it only prints to standard output.
     */
    internal val `lambda$106406605`: @Composable () -> Unit = {
        TaggedText(
            "or [link]paste JSON from clipboard[/link] to autofill",
            onLinkClick = { println("AUTOFILL") }
        )
    }
}
