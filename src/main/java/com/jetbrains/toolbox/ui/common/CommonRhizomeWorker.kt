/*
 * Adds a tab named Rhizome to the kitchen sink inside a fleet kernel change, getting or creating
 * its content entity. The worker launches this once on the given scope when it is constructed.
 */
package com.jetbrains.toolbox.ui.common

import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun runRhizomeChange() {
    change {
        KitchenSinkTabEntity.create(
            name = "Rhizome",
            content = KitchenSinkRhizomeContentEntity.getOrCreate()
        )
    }
}

/** Started with the container: adds the rhizome tab to the kitchen sink. */
class CommonRhizomeWorker(coroutineScope: CoroutineScope) {
    init {
        coroutineScope.launch { runRhizomeChange() }
    }
}
