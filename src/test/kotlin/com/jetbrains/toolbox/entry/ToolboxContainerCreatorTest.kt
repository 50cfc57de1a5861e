package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.ui.MainWindowShell
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MainWindowManager
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNotNull
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.core.context.stopKoin

class ToolboxContainerCreatorTest {
  @Test
  fun `the start path's container builds and resolves the main window`() {
    val data = Files.createTempDirectory("data").toOkioPath()
    val paths = object : WellKnownPaths by StandardPaths {
      override val toolboxDataLocation: Path = data
      override val toolboxCacheLocation: Path = data / "cache"
      override val toolboxSystemDataLocation: Path = data / "system"
    }
    val bootstrap = ToolboxApplicationBootstrapDependencies(paths, data / ".settings.json", FileSystem.SYSTEM)
    // The container main builds: every module of the start path, the ones created at start built at once
    val koin = ToolboxContainerCreator.createFullToolboxContainer(
      bootstrap.module, CommandLine(emptyArray()), javaClass.classLoader, emptyList(), submitExceptionsToAnalyzer = false
    )
    try {
      assertNotNull(koin.get<MainWindowManager>())
      assertNotNull(koin.get<MainWindowShell>())
      assertNotNull(koin.get<ToolboxAppViewManager>())
      assertNotNull(koin.get<ComposeWindowsService>())
      // Every state worker of the tools' channels, the configurators they collect included
      assertNotNull(koin.get<ChannelStateWorkers>())
    } finally {
      stopKoin()
    }
  }
}
