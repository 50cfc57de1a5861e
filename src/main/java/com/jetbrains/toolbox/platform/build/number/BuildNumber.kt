package com.jetbrains.toolbox.platform.build.number

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A dotted version or build number such as "3.4.2.80952", "241.14494.240" or "13.0", as the feed, the installed tools
 * and the OS report them. Any text is accepted ("Toolbox Enterprise" names no numeric build).
 *
 * Ordering compares the dot-separated components left to right: two numeric components by value, "SNAPSHOT" above any
 * number, other text by string order; a missing component counts as "0", so "13" and "13.0" sort alike. Equality is
 * by [value].
 */
@Serializable(with = BuildNumberSerializer::class)
class BuildNumber(val value: String) : Comparable<BuildNumber> {

    val components: List<String> = value.split('.')

    fun asString(): String = value

    /** The first component, e.g. "242" of "242.21829.142". */
    fun majorVersion(): String = components.first()

    /** The first three components as "major.minor.patch", padded with "0", as marketplaces expect a semantic version. */
    fun semVersion(): String = (components + List(3) { "0" }).take(3).joinToString(".")

    override fun compareTo(other: BuildNumber): Int {
        for (i in 0 until maxOf(components.size, other.components.size)) {
            val result = compareComponents(components.getOrElse(i) { "0" }, other.components.getOrElse(i) { "0" })
            if (result != 0) return result
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is BuildNumber && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value

    companion object {
        private const val SNAPSHOT = "SNAPSHOT"

        val ZERO: BuildNumber = BuildNumber("0")

        private fun compareComponents(a: String, b: String): Int {
            if (a == b) return 0
            if (a == SNAPSHOT) return 1
            if (b == SNAPSHOT) return -1
            val x = a.toLongOrNull()
            val y = b.toLongOrNull()
            return when {
                x != null && y != null -> x.compareTo(y)
                // A number sorts below text, so "1.0" < "1.beta" stays stable across mixed builds.
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }
    }
}

/** Writes a [BuildNumber] as its plain string, the form used in every settings and feed file. */
object BuildNumberSerializer : KSerializer<BuildNumber> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.platform.build.number.BuildNumber", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BuildNumber) = encoder.encodeString(value.value)

    override fun deserialize(decoder: Decoder): BuildNumber = BuildNumber(decoder.decodeString())
}
