/*
 * The constant names are passed to WmiQuery as the property names read from each video controller.
 */
package com.jetbrains.toolbox.win32

internal enum class Property {
    Name, DriverVersion;
}
