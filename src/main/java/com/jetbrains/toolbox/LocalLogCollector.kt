package com.jetbrains.toolbox

import okio.Path

/** Gathers the program's logs (and the daemon's) for a report: a zip by default, else a plain directory. */
interface LocalLogCollector {
    fun collectLocalLogs(archive: Boolean = true): Path
}
