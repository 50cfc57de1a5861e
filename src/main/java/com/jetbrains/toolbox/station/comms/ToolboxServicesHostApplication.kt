package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.jetbrains.toolbox.StandardPaths
import java.nio.file.Path

/** The program as host of the station server: it listens on a socket in the program's data folder. */
class ToolboxServicesHostApplication : ServicesServerHostApplication() {
    override val serverSocketPath: Path = (StandardPaths.toolboxDataLocation / "station.sock").toNioPath()
}
