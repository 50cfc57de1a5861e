package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** What the program needs before its container exists: the paths, the settings file and the file system. */
class ToolboxApplicationBootstrapDependencies(
  val wellKnownPaths: WellKnownPaths,
  val pathToSettings: Path,
  val fileSystem: FileSystem,
) {
  /** The same three, as the Koin module every container includes. */
  val module: Module = module {
    single<WellKnownPaths> { wellKnownPaths }
    single<Path>(named("settings")) { pathToSettings }
    single<FileSystem> { fileSystem }
  }
}

fun getDefaultBootstrapDependencies(): ToolboxApplicationBootstrapDependencies =
  ToolboxApplicationBootstrapDependencies(
    wellKnownPaths = StandardPaths,
    pathToSettings = StandardPaths.toolboxDataLocation.resolve(".settings.json"),
    fileSystem = FileSystem.SYSTEM,
  )
