package com.jetbrains.toolbox.tbe.test.access.api

/** Whether the program runs for automated tests, which drive it through test-access commands. */
fun isTbeTestAccessEnabled(): Boolean = System.getProperty("toolbox.tbe.test.access")?.toBoolean() == true

/** The port of the program's local web server; 0 lets the system choose a free one. */
val embeddedServerPort: Int
    get() = System.getProperty("toolbox.embedded.server.port")?.toIntOrNull() ?: 0
