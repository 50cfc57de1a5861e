package com.jetbrains.toolbox.ex.stdlib.management

import java.lang.management.ManagementFactory

/** Whether this JVM was started with a debugger agent, so that the processes it launches may take one too. */
fun isDebuggerAttachAllowed(): Boolean =
    ManagementFactory.getRuntimeMXBean().inputArguments.any { it.startsWith("-agentlib:jdwp") || it.startsWith("-Xrunjdwp") }
