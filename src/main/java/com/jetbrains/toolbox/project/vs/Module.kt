package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.project.projectDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import org.koin.dsl.module

/** Recent solutions of Visual Studio (Windows only; elsewhere the detector finds none). */
val projectVisualStudioModule = module {
    single { VisualStudioDetector(get()) }
    projectDetector { VisualStudioProjectDetector(get(), get(), get(), get(), get(), get(), get(), get()) }
}
