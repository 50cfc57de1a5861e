/*
 * Gives a column of children keyboard traversal through one shared TraversalContext. The context
 * is remembered per pageSize. Home, End, PageUp, PageDown, Up and Down shortcuts each call
 * ensureKeyboardInputMode and then the matching context method. An effect keyed on pageSize and
 * keys resets the context on dispose. Children reach the context through LocalTraversalContext.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.crystal.ensureKeyboardInputMode
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription

/**
 * The default factory throws, so reading this local outside a TraversableColumn fails during
 * composition instead of giving a context.
 */
val LocalTraversalContext: ProvidableCompositionLocal<TraversalContext> =
    compositionLocalOf {
        error("The traversal target is out of traversal context")
    }

/**
 * Adds traversal keyboard navigation and state management inside TraversableColumn.
 *
 * @param pageSize lines per single page for pageUp/pageDown actions
 */
@Suppress("UnusedReceiverParameter")
@Composable
fun TraversableColumn(
    pageSize: Int,
    vararg keys: Any,
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit
) {
    // Keyed on pageSize, so a new pageSize builds a fresh context, while other recompositions keep
    // the instance that the shortcut lambdas capture.
    val context =
        remember(pageSize) {
            TraversalContext(pageSize)
        }

    val manager = LocalInputModeManager.current

    // Each handler switches input mode through the same manager before moving, so keyboard moves
    // happen in keyboard mode.
    DisposableShortcutSubscription(manager) {
        addShortcut(Key.MoveHome, true) {
            manager.ensureKeyboardInputMode()
            context.home()
        }

        addShortcut(Key.MoveEnd, true) {
            manager.ensureKeyboardInputMode()
            context.end()
        }

        addShortcut(Key.PageUp, true) {
            manager.ensureKeyboardInputMode()
            context.pageUp()
        }

        addShortcut(Key.PageDown, true) {
            manager.ensureKeyboardInputMode()
            context.pageDown()
        }

        addShortcut(Key.DirectionUp, true) {
            manager.ensureKeyboardInputMode()
            context.up()
        }

        addShortcut(Key.DirectionDown, true) {
            manager.ensureKeyboardInputMode()
            context.down()
        }
    }

    // Restarts whenever the page size or any of the keys change
    @Suppress("ktlint:standard:property-naming")
    androidx.compose.runtime.DisposableEffect(pageSize, *keys) {
        // When pageSize or a key changes, or the column leaves composition, the context captured
        // by this effect is reset. After a pageSize change, that is the previous context.
        onDispose {
            context.reset()
        }
    }

    // Providing the context before Column lets every descendant in content read it.
    CompositionLocalProvider(LocalTraversalContext provides context) {
        Column(modifier, verticalArrangement = verticalArrangement) {
            content()
        }
    }
}
