/*
 * Registers Koin singletons that choose a process lister and a path lock inspector based on the Os
 * resolved from the container. The lock inspector resolves the ProcessLister singleton, so both
 * use one lister instance. An Os other than Mac, Windows or Linux throws when the definition is
 * first resolved.
 */
package com.jetbrains.toolbox.platform.os.koin

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.platform.os.linux.LinuxProcessLister
import com.jetbrains.toolbox.platform.os.mac.MacProcessLister
import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.platform.os.unix.lock.UnixPathLockInspector
import com.jetbrains.toolbox.platform.os.win.WindowsProcessLister
import com.jetbrains.toolbox.platform.os.win.lock.WindowsPathLockInspector
import okio.FileSystem
import org.koin.core.module.Module
import org.koin.dsl.module

val platformOsModule: Module = module {
  single<ProcessLister> {
    val os: Os = get<Os>()
    when {
      os == Os.Mac -> return@single MacProcessLister()
      os == Os.Windows -> return@single WindowsProcessLister()
      // Only the Linux lister needs the FileSystem from the container.
      os == Os.Linux -> return@single LinuxProcessLister(get<FileSystem>())
      else -> throw NoWhenBranchMatchedException()
    }
  }
  single<PathLockInspector> {
    val os: Os = get<Os>()
    return@single when {
      // Mac and Linux share the Unix inspector, which is built on the same ProcessLister
      // singleton.
      os == Os.Mac || os == Os.Linux -> {
        UnixPathLockInspector(get<ProcessLister>())
      }
      os == Os.Windows -> {
        // Windows also needs the FileSystem, along with the shared lister.
        WindowsPathLockInspector(get<ProcessLister>(), get<FileSystem>())
      }
      else -> {
        throw NoWhenBranchMatchedException()
      }
    }
  }
}
