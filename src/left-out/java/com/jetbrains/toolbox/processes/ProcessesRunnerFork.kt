/*
 * Starts an external program without waiting for it to finish, either elevated through
 * Win32Integration or as a ProcessBuilder child whose output is dropped and whose input is closed
 * at once. The child is then polled every 100 ms until it shows a window on Windows, disappears,
 * or about five seconds pass. Log and error texts come from a table that decodeStrings fills when
 * the object is first used.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.Win32Integration
import com.jetbrains.toolbox.errorResult
import org.tinylog.kotlin.Logger
import java.io.File

object ProcessesRunnerFork {
    /**
     * The indices used in the log and error calls below must stay within these 23 slots.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The pid counts as alive exactly when waitForPid with a timeout of 1 fails, and a normal
     * return means the process is gone.
     */
    private fun pidExists(pid: Long): Boolean {
        return runCatching {
            Processes.waitForPid(Pid(pid), 1, false)
        }.isFailure
    }

    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: Processes.RunAsMode,
    ) {
        // When this is null, the polling loop below runs a single round and then falls through to
        // the final log.
        val loopGuard = ProcessesRunnerBlocking.flowGuard()
        Logger.info("${strings[18]}$path${strings[3]}${arguments.joinToString("")}")
        if (runAs == Processes.RunAsMode.RunAsAdministrator) {
            if (!OS.isWindows()) {
                errorResult(strings[11])
            }

            Logger.debug("${strings[14]}$path $arguments${strings[15]}$workingDir")
            // The elevated path never polls, and with no working directory it uses the
            // executable's own folder.
            Win32Integration.runProcessElevated(path, arguments, workingDir ?: path.parentFile)
            return
        }

        val pb = ProcessBuilder()
        ProcessRunnerEnvironment.prepareUserEnvironment(pb, additionalEnvironment)
        pb.command(path.path, * arguments.toTypedArray())

        // Output is discarded and stdin is a pipe that gets closed right after the start
        pb.directory(workingDir)
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        pb.redirectError(ProcessBuilder.Redirect.DISCARD)
        pb.redirectInput(ProcessBuilder.Redirect.PIPE)

        val process = try {
            pb.start()
        } catch (ex: Throwable) {
            Logger.error(ex, "${strings[5]}$path${strings[13]}$arguments${strings[21]}${ex.message}")
            errorResult(strings[16])
        }

        // Closing the pipe right after start gives the child end-of-input instead of leaving it
        // blocked on a read.
        process.outputStream.close()
        val pid = process.pid()
        Logger.info("${strings[7]}$path${strings[20]}$arguments${strings[6]}$pid")

        var timeout = 5000L

        // poll the child for up to 5 seconds: stop once it shows a window (Windows only) or is gone
        val timeIncrement = 100L
        // Starting at 5000 and stepping by 100 while the value is at least 0 gives 51 rounds,
        // ending at -100 unless the loop returns or breaks.
        while (timeout >= 0) {
            if (OS.isWindows() && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
                Logger.debug("${strings[4]}$pid")
                return
            }

            if (!ProcessesRunnerFork.pidExists(pid)) {
                Logger.warn("${strings[0]}$timeout${strings[8]}$pid")
                return
            }

            Thread.sleep(timeIncrement)
            timeout -= timeIncrement
            if (loopGuard == null) {
                break
            }
        }

        if (OS.isWindows()) {
            Logger.warn("${strings[17]}$timeout${strings[19]}$pid")
        }
    }

    // Decodes the masked string table, read from the source in length-prefixed chunks
    private fun decodeStrings(): Array<String> {
        val decoded = Array(23) { "" }
        var index = 0
        var source = ""
        var sourceLength = "".length
        // Each chunk's length is the code of the character just before it, so this literal
        // supplies the first length.
        var chunkLength = '\u001c'.code
        var offset = -1
        outer@ while (true) {
            var key = 76
            offset++
            var chunk = source.substring(offset, offset + chunkLength)
            // Chunks of the first source use key 76 and restart the outer loop, and once that
            // source runs out the second source's chunks use key 48 until the table is returned.
            var stage = -1
            while (true) {
                val value = unmask(key, toChars(chunk))
                when (stage) {
                    0 -> {
                        decoded[index++] = value
                        offset += chunkLength
                        if (offset < sourceLength) {
                            chunkLength = source[offset].code
                        } else {
                            return decoded
                        }
                    }
                    else -> {
                        decoded[index++] = value
                        offset += chunkLength
                        if (offset < sourceLength) {
                            chunkLength = source[offset].code
                            continue@outer
                        }
                        source = ""
                        sourceLength = "".length
                        chunkLength = 2
                        offset = -1
                    }
                }
                key = 48
                offset++
                chunk = source.substring(offset, offset + chunkLength)
                stage = 0
            }
        }
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        // One-character chunks get an extra xor before unmask.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 125
                1 -> 109
                2 -> 36
                3 -> 115
                4 -> 21
                5 -> 2
                else -> 87
            }
            // Each character is xored with the key combined with a mask chosen by position modulo
            // 7, so equal characters decode differently at different positions.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
