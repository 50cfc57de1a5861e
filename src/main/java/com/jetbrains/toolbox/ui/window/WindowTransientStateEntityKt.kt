@file:JvmName("WindowTransientStateEntityKt")

package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SwipeableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

@Composable
fun WithRhizomeSaveableStateRegistry(
    id: WindowId,
    vararg extraLocals: ProvidedValue<*>,
    content: @Composable () -> Unit
) {
    // Remembered, so restored values are read only on first composition.
    val registry = remember {
        SaveableStateRegistry(
            restoredValues = WindowTransientStateEntity.loadState(id),
            // swipeable states are not persisted
            canBeSaved = { it !is SwipeableState<*> }
        )
    }
    // Runs at dispose and stores whatever the registry holds then.
    val saveState = changeDatabase {
        WindowTransientStateEntity.getOrCreate(id)
            .setSaveableMap(registry.performSave())
    }
    CompositionLocalProvider(LocalSaveableStateRegistry provides registry, *extraLocals, content = content)

    // Keyed on the remembered registry, so the save runs once, when this composable leaves
    // composition.
    DisposableEffect(registry) {
        onDispose(saveState)
    }
}
