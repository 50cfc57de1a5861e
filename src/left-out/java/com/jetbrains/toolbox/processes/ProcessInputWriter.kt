/*
 * Writes all input bytes to the process's standard input, then closes it so the process sees end
 * of input.
 */
package com.jetbrains.toolbox.processes

private class ProcessInputWriter(private val process: java.lang.Process, private val input: ByteArray) : Function0<Unit> {
    override fun invoke() {
        process.outputStream.use {
            it.write(input)
            it.close()
        }
    }
}
