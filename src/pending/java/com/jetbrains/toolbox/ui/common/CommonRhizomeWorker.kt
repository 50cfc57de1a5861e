package com.jetbrains.toolbox.ui.common

import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity

import fleet.kernel.change

internal suspend fun runRhizomeChange() {
    // Both entity calls run inside one change block; getOrCreate lets repeated calls share one
    // content entity.
    change {
        KitchenSinkTabEntity.create(
            name = "Rhizome",
            content = KitchenSinkRhizomeContentEntity.getOrCreate()
        )
    }
}
