/*
 * Pairs a stdout and a stderr string list, each defaulting to empty, and compares instances by the
 * contents of both lists.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class PatchAssertsStopwords(val stdout: List<String> = emptyList(), val stderr: List<String> = emptyList()) {
    override fun hashCode(): Int {
        var result = stdout.hashCode()
        // Folds in the stderr hash with factor 31, so instances that equals treats as equal get
        // the same hash.
        result = 31 * result + (stderr.hashCode())
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PatchAssertsStopwords) return false
        if (stdout != other.stdout) return false
        if (stderr != other.stderr) return false
        return true
    }
}
