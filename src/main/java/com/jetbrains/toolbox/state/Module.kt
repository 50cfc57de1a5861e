package com.jetbrains.toolbox.state

import com.jetbrains.toolbox.common.WellKnownPaths
import org.koin.dsl.module

/** Keeps `state.json` in the data folder up to date with the installed tools. */
val sharedStateModule = module {
    single(createdAtStart = true) {
        SharedStateProvider(
            toolManager = get(),
            availableToolsFacade = get(),
            settingsManager = get(),
            fileSystem = get(),
            coroutineScope = get(),
            stateFile = get<WellKnownPaths>().toolboxDataLocation / "state.json",
        )
    }
}
