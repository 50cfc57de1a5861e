package com.jetbrains.app.os.win

/** Quoting of command-line arguments as Windows programs split them again (CommandLineToArgvW rules). */
object Win32ArgumentHelper {
    fun quoteArgument(argument: String): String {
        if (argument.isNotEmpty() && argument.none { it == ' ' || it == '\t' || it == '\n' || it == '\u000b' || it == '"' }) return argument
        val result = StringBuilder("\"")
        var backslashes = 0
        for (c in argument) {
            when (c) {
                '\\' -> backslashes++
                '"' -> {
                    // Backslashes before a quote are doubled, and the quote itself is escaped
                    result.append("\\".repeat(backslashes * 2 + 1)).append('"')
                    backslashes = 0
                }
                else -> {
                    result.append("\\".repeat(backslashes)).append(c)
                    backslashes = 0
                }
            }
        }
        // Backslashes before the closing quote are doubled so that it stays a quote
        return result.append("\\".repeat(backslashes * 2)).append('"').toString()
    }
}
