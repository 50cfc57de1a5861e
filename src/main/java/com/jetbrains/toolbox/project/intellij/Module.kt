/*
 * Binds one shared IntelliJ project scanner and adds an IntelliJ project detector, both built from
 * container dependencies.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.project.projectDetector
import org.koin.dsl.module

/** Recent projects of the installed IntelliJ-based IDEs. */
val projectIntellijModule = module {
    single { IntelliJProjectScanner(get(), get(), get(), get(), get()) }
    projectDetector { IntelliJProjectDetector(get(), get(), get(), get(), get(), get()) }
}
