/*
 * Joins arguments with spaces, quotes, empty strings and trailing backslashes into one command
 * line and checks they split back unchanged.
 */
package com.jetbrains.toolbox.interop

import kotlin.test.Test
import kotlin.test.assertEquals

class Win32ArgumentsTest {
    @Test
    fun `arguments joined for CreateProcess split back into the same arguments`() {
        val args = listOf("C:\\Program Files\\tool.exe", "plain", "", "say \"hi\"", "dir\\", "a b\\", "x\\\"y")
        val commandLine = Win32Integration.convertArgListToString(args)
        // The first argument is quoted for its space and splits into two pieces on ' ', so "plain"
        // lands at index 2.
        assertEquals("plain", commandLine.split(' ')[2])
        assertEquals(args, Win32Integration.convertStringToArgList(commandLine))
    }
}
