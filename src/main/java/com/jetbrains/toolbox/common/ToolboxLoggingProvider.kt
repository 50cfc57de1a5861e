package com.jetbrains.toolbox.common

import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.core.TinylogLoggingProvider
import org.tinylog.format.MessageFormatter
import org.tinylog.writers.Writer

/**
 * The logging provider (named in tinylog.properties). Tinylog's global level stays at trace; this
 * provider drops entries below [level], which starts at the configured "toolboxLevel" and can be
 * changed while the program runs.
 */
class ToolboxLoggingProvider : TinylogLoggingProvider() {
    @Volatile
    var level: Level = Configuration.get("toolboxLevel")?.let { runCatching { Level.valueOf(it.uppercase()) }.getOrNull() } ?: Level.INFO

    override fun isEnabled(depth: Int, tag: String?, level: Level): Boolean =
        level >= this.level && super.isEnabled(depth + 1, tag, level)

    override fun isEnabled(loggerClassName: String?, tag: String?, level: Level): Boolean =
        level >= this.level && super.isEnabled(loggerClassName, tag, level)

    override fun log(depth: Int, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?, obj: Any?, vararg arguments: Any?) {
        if (level >= this.level) super.log(depth + 1, tag, level, exception, formatter, obj, *arguments)
    }

    override fun log(loggerClassName: String?, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?, obj: Any?, vararg arguments: Any?) {
        if (level >= this.level) super.log(loggerClassName, tag, level, exception, formatter, obj, *arguments)
    }

    /** The writers of the untagged entries (tag index 0) at [level]. */
    @Suppress("UNUSED_PARAMETER")
    fun getConfiguredWritersForDefaultTagAndErrorLevel(tagIndex: Int, level: Level): Collection<Writer> = getWriters(null, level)
}
