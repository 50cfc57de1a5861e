package com.jetbrains.toolbox.win32

/**
 * Private, so only this file can refer to these entries.
 */
private enum class Property {
    Name, DriverVersion;
}
