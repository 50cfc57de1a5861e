/*
 * Launches a coroutine in the receiver scope that registers a kitchen sink tab named Workspaces,
 * built inside one change transaction.
 */
package com.jetbrains.toolbox.ui.workspace

import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.registerKitchenSinkTab(): Job = launch {
    change {
        // getOrCreate needs the ChangeScope that change provides, so every tab reuses one content
        // entity.
        KitchenSinkTabEntity.create(
            name = "Workspaces",
            content = WorkspacesContentEntity.getOrCreate()
        )
    }
}
