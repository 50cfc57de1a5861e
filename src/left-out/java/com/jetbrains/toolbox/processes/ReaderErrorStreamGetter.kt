/*
 * Maps a process to its error stream, fitting the stream-getter type that ReadThreadAction takes.
 */
package com.jetbrains.toolbox.processes

import java.io.InputStream

private object ReaderErrorStreamGetter : (Process) -> InputStream {
    override fun invoke(process: Process): InputStream = process.getErrorStream()
}
