package com.jetbrains.toolbox.util

/**
 * True when an automated test drives the program ("toolbox.automated.test" set to true, or the
 * TOOLBOX_AUTOMATED_TEST environment variable); statistics then mark their reports as internal.
 */
fun isAutomatedTest(): Boolean =
    System.getProperty("toolbox.automated.test").toBoolean() || System.getenv("TOOLBOX_AUTOMATED_TEST").toBoolean()
