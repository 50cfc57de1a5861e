package com.jetbrains.toolbox.intellij.vmoptions

import okio.Path

/** One line of a .vmoptions file: a heap size, a system property or any other option. */
sealed class VmOption {
    data class Xmx(val value: String) : VmOption(), Comparable<Xmx> {
        // Example: "2g" and "2048m" compare equal; an unreadable size counts as zero.
        override fun compareTo(other: Xmx): Int = bytes().compareTo(other.bytes())

        fun bytes(): Long {
            val number = value.trimEnd { it.isLetter() }.toLongOrNull() ?: return 0
            return when (value.lastOrNull()?.lowercaseChar()) {
                'k' -> number shl 10
                'm' -> number shl 20
                'g' -> number shl 30
                't' -> number shl 40
                else -> number
            }
        }

        override fun toString(): String = "-Xmx$value"
    }

    data class System(val name: String, val value: String) : VmOption() {
        override fun toString(): String = "-D$name=$value"
    }

    data class Other(val text: String) : VmOption() {
        override fun toString(): String = text
    }

    companion object {
        // Example: "-Xmx2g" gives Xmx("2g"), "-Dkey=a=b" gives System("key", "a=b"), "-ea" gives Other("-ea").
        fun createVmOption(text: String): VmOption = when {
            text.startsWith("-Xmx") -> Xmx(text.removePrefix("-Xmx"))
            text.startsWith("-D") -> System(text.substring(2).substringBefore('='), text.substringAfter('=', ""))
            else -> Other(text)
        }

        fun createSystemOption(name: String, value: String): System = System(name, value)

        fun createXmxOption(value: String): Xmx = Xmx(value)
    }
}

/** The options of one .vmoptions file, in file order. */
interface VmOptionsProvider {
    val options: List<VmOption>

    /** The last -Xmx wins, as in the JVM. */
    val xmx: VmOption.Xmx? get() = options.filterIsInstance<VmOption.Xmx>().lastOrNull()

    fun getSystemProperty(name: String): VmOption.System? =
        options.filterIsInstance<VmOption.System>().lastOrNull { it.name == name }
}

/** Changes the options of one file; an option replaces an earlier one of the same kind (heap size, property name). */
class VmOptionsEditor(initial: List<VmOption>) : VmOptionsProvider {
    private val lines = initial.toMutableList()

    override val options: List<VmOption> get() = lines.toList()

    fun applyVmOption(option: VmOption) {
        when (option) {
            is VmOption.Xmx -> lines.removeAll { it is VmOption.Xmx }
            is VmOption.System -> lines.removeAll { it is VmOption.System && it.name == option.name }
            is VmOption.Other -> lines.remove(option)
        }
        lines.add(option)
    }

    fun removeVmOption(option: VmOption) {
        lines.removeAll { it.toString() == option.toString() }
    }

    fun setSystemProperty(name: String, value: String) = applyVmOption(VmOption.createSystemOption(name, value))

    fun removeSystemProperty(name: String) {
        lines.removeAll { it is VmOption.System && it.name == name }
    }
}

fun VmOptionsEditor.applyVmOptions(options: List<VmOption>) = options.forEach { applyVmOption(it) }

/** Reads and edits .vmoptions files. */
interface VmOptionsManager {
    /** [xmx] is the heap size to write when the edited file ends with none or an unreadable one. */
    class ValidationRules(val xmx: VmOption.Xmx?)

    fun createProvider(path: Path): VmOptionsProvider

    /** Reads [path] (empty if missing), applies [block], validates by [rules], writes the file back and returns its options. */
    fun edit(path: Path, rules: ValidationRules = ValidationRules(null), block: VmOptionsEditor.() -> Unit): VmOptionsProvider
}
