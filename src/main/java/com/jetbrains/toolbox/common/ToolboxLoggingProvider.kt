package com.jetbrains.toolbox.common

import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.core.TinylogLoggingProvider
import org.tinylog.format.MessageFormatter
import org.tinylog.writers.Writer

/**
 * The program's tinylog provider (named in tinylog.properties): tinylog's own, with a level that the
 * settings change while the program runs. The writers stay at "trace"; the start sets "toolboxLevel".
 */
class ToolboxLoggingProvider : TinylogLoggingProvider() {
    @Volatile
    var level: Level = Configuration.get("toolboxLevel")?.let { runCatching { Level.valueOf(it.uppercase()) }.getOrNull() } ?: Level.INFO

    override fun isEnabled(depth: Int, tag: String?, level: Level): Boolean =
        level >= this.level && super.isEnabled(depth + 1, tag, level)

    override fun isEnabled(loggerClassName: String?, tag: String?, level: Level): Boolean =
        level >= this.level && super.isEnabled(loggerClassName, tag, level)

    override fun log(depth: Int, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?, obj: Any?, arguments: Array<out Any?>?) {
        if (level >= this.level) super.log(depth + 1, tag, level, exception, formatter, obj, *(arguments ?: emptyArray()))
    }

    override fun log(loggerClassName: String?, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?, obj: Any?, arguments: Array<out Any?>?) {
        if (level >= this.level) super.log(loggerClassName, tag, level, exception, formatter, obj, *(arguments ?: emptyArray()))
    }

    /** The writers set up for untagged [level] entries ([tagIndex] 0 is the untagged one). */
    fun getConfiguredWritersForDefaultTagAndErrorLevel(tagIndex: Int, level: Level): Collection<Writer> =
        getWriters(null, level)
}
