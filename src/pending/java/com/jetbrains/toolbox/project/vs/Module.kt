package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.project.projectDetector
import org.koin.dsl.module

/** Recent solutions of Visual Studio (Windows only; elsewhere the detector finds none). */
val projectVisualStudioModule = module {
    projectDetector { VisualStudioProjectDetector(get(), get(), get(), get(), get(), get(), get(), get()) }
}
