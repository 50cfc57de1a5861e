package com.jetbrains.toolbox.common

/**
 * The command line as one string for the log, with the values of the token flags masked:
 * ["--enterprise-auth-token", "abc"] gives "--enterprise-auth-token *****".
 */
fun blurTokens(args: Array<out String>): String {
    val mutableArgs = mutableListOf(*args)
    val indices = mutableArgs.mapIndexedNotNull { index, arg ->
        if (arg == "--enterprise-auth-token" || arg == "--enterprise-auth-callback-token") index + 1 else null
    }
    for (index in indices) {
        // A flag given as the last argument has no value to mask.
        if (index < mutableArgs.size) {
            mutableArgs[index] = "*****"
        }
    }
    return mutableArgs.joinToString(" ")
}
