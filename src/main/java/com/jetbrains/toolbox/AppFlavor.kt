package com.jetbrains.toolbox

/** Which process writes the log: the main instance, a short-lived secondary one, or the UI process. */
enum class AppFlavor {
    MainInstance,
    SecondaryInstance,
    Frontend,
}
