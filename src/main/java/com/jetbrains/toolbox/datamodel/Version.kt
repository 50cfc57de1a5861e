/*
 * Splits a dotted version string into components and orders versions component by component, while
 * equality, hashing and printing use only the original string. parseOrNull returns null instead of
 * throwing when construction fails.
 */
package com.jetbrains.toolbox.datamodel

class Version(val asString: String) : Comparable<Version> {
    val components: List<VersionPart> = parseVersion(asString)

    /**
     * The first unequal component pair decides the result; if all shared pairs match, the version
     * with more components is greater, so a 2-part version against a matching 3-part one gives 2 -
     * 3 = -1.
     */
    override fun compareTo(other: Version): Int {
        components.zip(other.components).forEach { (local, other) ->
            val comparison = local.compareTo(other)
            if (comparison != 0) return comparison
        }

        return components.size - other.components.size
    }

    fun majorVersion(): String {
        // Returns the text before the first dot, so "12.3.1" gives "12".
        return asString.split('.').first()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Version

        if (asString != other.asString) return false

        return true
    }

    override fun hashCode(): Int {
        return asString.hashCode()
    }

    override fun toString(): String {
        return asString
    }

    companion object {
        // Must be initialized before ZERO, whose construction parses a version
        private val versionRegex = Regex("""\.""")

        val ZERO = Version("")

        fun parseOrNull(asString: String): Version? = runCatching { Version(asString) }.getOrNull()
    }

    private fun parseVersion(v: String): List<VersionPart> {
        return v.split(versionRegex).map {
            VersionPart.from(it)
        }
    }
}
