/*
 * Binds DockerEngine to one DockerCli instance built from two Koin-resolved dependencies.
 */
package com.jetbrains.toolbox.docker

import com.jetbrains.toolbox.docker.cli.DockerCli
import org.koin.core.module.Module
import org.koin.dsl.module

val dockerModule: Module = module {
    single<DockerEngine> {
        DockerCli(get(), get())
    }
}
