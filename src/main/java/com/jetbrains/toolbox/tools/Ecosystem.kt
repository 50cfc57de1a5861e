package com.jetbrains.toolbox.tools

/** Which kind of tool an `install-plugin` link is meant for: the program's IDEs, or another tool that is launched after. */
enum class Ecosystem { JB_IDE, OTHER }
