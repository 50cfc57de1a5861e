/*
 * Feeds direct action shortcuts into the keyboard runtime while this composable stays in the
 * composition. A ShortcutOrchestrator built from the runtime and resolver is subscribed inside a
 * launched effect.
 */
package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.input.ShortcutOrchestrator

@Composable
internal fun DirectActionShortcutBridge() {
    val runtime = LocalKeyboardRuntime.current
    val actionContext = LocalActionContext.current
    val rhizome = LocalRhizomeContext.current
    val actionScope = LocalActionScope.current
    val resolver = LocalDirectShortcutResolver.current
    val orchestrator = remember(runtime, resolver) {
        ShortcutOrchestrator(runtime, resolver)
    }
    // The orchestrator reads these through lambdas, so a newer context or scope reaches the
    // running subscription without restarting the effect.
    val latestActionContext = rememberUpdatedState(actionContext)
    val latestActionScope = rememberUpdatedState(actionScope)

    // A change of runtime, rhizome or resolver cancels this effect, which runs the finally, and
    // starts it again.
    LaunchedEffect(runtime, rhizome, resolver) {
        try {
            orchestrator.subscribe(
                rhizome = rhizome,
                actionContext = { latestActionContext.value },
                actionScope = { latestActionScope.value },
            )
        } finally {
            // Clears the shortcuts however the subscription ends, so its hotkeys do not stay set.
            runtime.setShortcuts(emptyList())
        }
    }
}
