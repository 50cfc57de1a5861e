package com.jetbrains.toolbox.project.air

import com.jetbrains.toolbox.project.projectModelUpdater
import org.koin.dsl.module

/** Offers the installed Air channels (and installing Air) as ways to open local projects. */
val projectAirModule = module {
    projectModelUpdater { AirLaunchMethodUpdater(get(), get(), get(), get()) }
}
