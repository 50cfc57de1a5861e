/*
 * Builds the environment for a launched process by editing the live map from
 * ProcessBuilder.environment(), so every change reaches the child process. On Windows the
 * inherited variables are replaced with the current user's environment, and if that lookup fails
 * the inherited ones stay. On Linux, variables whose names carry a table prefix are turned back
 * into the variables they override. Every platform then gets a version variable and, last, the
 * caller's extra entries. Names, prefixes and log texts come from a string table filled once when
 * the object initializes.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Win32Integration
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment
{
    // Must be built before the fields below, because they index into it.
    private val strings: Array<String> = unpackStrings()

    private val UNSET_ENV_VAR_MAGIC_VALUE: String = strings[6]
    private val prefix: String = strings[11]

    private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
        // Keys are copied first because the loop removes and adds entries in the same map while it
        // walks them.
        val keysToProcess = environment.keys.toList()
        for (envVarKey in keysToProcess) {
            if (!envVarKey.startsWith(prefix = strings[10])) {
                continue
            }

            val envVarValue = environment[envVarKey] ?: ""
            val originalEnvVarValue = envVarValue
            environment.remove(envVarKey)

            val envVarKeyToSet = envVarKey.removePrefix(prefix = prefix)
            // A value equal to strings[0] deletes the target variable, and any other value
            // overwrites it.
            if (originalEnvVarValue == strings[0]) {
                Logger.info(strings[9] + envVarKeyToSet)
                environment.remove(key = envVarKeyToSet)
            }
            else {
                Logger.info(strings[4] + envVarKeyToSet + strings[2] + originalEnvVarValue)
                environment[envVarKeyToSet] = originalEnvVarValue
            }
        }
    }

    fun prepareUserEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): MutableMap<String, String> {
        val environment = builder.environment()

        if (OS.isWindows) {
            runCatching {
                Win32Integration.currentUserEnvironment
            }.fold({ userEnvironment ->
                val envVarToRemove: Set<String> = environment.keys - userEnvironment.keys

                // Variables found only in the inherited map are removed, so the child sees just
                // the user's variables.
                for (envVar in envVarToRemove) {
                    environment.remove(envVar)
                }

                for ((key, value) in userEnvironment) {
                    environment[key] = value
                }
                environment.putAll(userEnvironment)
            }, { err ->
                Logger.error(err, strings[3] + err.message)
                // fallback to process env from the IDE
            })
        }
        else if (OS.isLinux) {
            unsetCustomizedEnvironmentVariables(environment)
        }

        environment[strings[5]] = Build.version

        // Applied last, so caller entries win over every earlier change, the version variable
        // included.
        environment += additionalEnvironment
        return environment
    }

    // Builds the string table from the packed, masked literals
    private fun unpackStrings(): Array<String> {
        // Both blocks together must fill all 13 slots, because the cast on return assumes there
        // are no nulls.
        val table = arrayOfNulls<String>(13)
        val count = unpackBlock("", '0'.code, 93, table, 0)
        unpackBlock("", 0x12, 3, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each entry is preceded by its length as a char, except the first one
    private fun unpackBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            table[count++] = unmask(key, toChars(block.substring(offset, offset + length)))
            offset += length
            if (offset >= block.length) {
                return count
            }
            length = block[offset].code
            offset++
        }
    }

    // A one-char entry gets an extra XOR with 0x24 before unmasking.
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x24).toChar()
        }
        return chars
    }

    // Each char is XORed with key combined with a mask chosen by index % 7, so the pattern repeats
    // every seven chars: index 8 uses the same mask as index 1.
    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 2
                1 -> 44
                2 -> 63
                3 -> 65
                4 -> 11
                5 -> 35
                else -> 36
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
