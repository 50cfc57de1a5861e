/*
 * Holds one split-button entry's label, enabled flag, test tag and click callback, with equality,
 * hashing and string form built only from the first three.
 */
package org.jetbrains.crystal

class SplitButtonOption(
    val text: String,
    val enabled: Boolean = true,
    val testTag: String? = null,
    val onClick: () -> Unit,
) {
    /**
     * onClick is not compared, so two options that differ only in their callback are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SplitButtonOption) return false

        if (text != other.text) return false
        if (enabled != other.enabled) return false
        if (testTag != other.testTag) return false

        return true
    }

    /**
     * Hashes the same three fields as equals with multiplier 31, and a null testTag contributes 0.
     */
    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + (testTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SplitButtonOption(text=$text, enabled=$enabled, testTag=$testTag)"
    }
}
