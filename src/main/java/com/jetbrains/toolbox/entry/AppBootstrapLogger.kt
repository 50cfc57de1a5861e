/*
 * Sets up tinylog at startup. It picks the log level from the command-line flags and writes to a
 * size-rolled file whose name depends on the app flavor. Debug runs also get a colored console
 * writer. An error-level writer feeds ErrorCollectingWriter. getExpectedWriters and
 * configureTinyLog test the same debug-and-stdio condition for the console, so change both
 * together.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.log.BootstrapLogger
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.configuration.Configuration
import org.tinylog.writers.ConsoleWriter
import org.tinylog.writers.RollingFileWriter
import org.tinylog.writers.Writer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class AppBootstrapLogger(private val commandLine: CommandLine, private val logsDirectory: Path) :BootstrapLogger(commandLine) {
    override fun getExpectedWriters(): List<Class<out Writer>> {
        return buildList {
            add(RollingFileWriter::class.java)
            if (commandLine.isDebug && commandLine.disableStdioLogging.not()) add(ConsoleWriter::class.java)
            add(ErrorCollectingWriter::class.java)
        }
    }

    override fun configureTinyLog(appFlavor: AppFlavor): Path {
        // Trace wins over debug: with both flags the value is trace, and with neither it falls
        // back to the base class default.
        Configuration.set("toolboxLevel", if (commandLine.isTrace) "trace" else if (commandLine.isDebug) "debug" else this.defaultLogLevel)
        // The global level stays at trace whatever toolboxLevel holds; writer3 limits itself to
        // errors through its own level key.
        Configuration.set("level", "trace")

        val constRuntimeProcessPropertyKey = "{pid}"

        if (commandLine.isDebug && commandLine.disableStdioLogging.not()) {
            Configuration.set("writer2", "console")

            val consoleLogColor = "\u001B[1m"
            val consoleLogColorReset = "\u001B[0m"
            val consoleLogContextColor = "\u001B[34m"
            val consoleLogClassColor = "\u001B[1m"

            val logRuntimeProcessIdColor = "\u001b[37m"
            // The reset code ends with a space, which separates the process id from the date in
            // the console prefix.
            val logRuntimeProcessIdColorReset = "\u001b[0m "
            val dateTimePattern = "HH:mm:ss.SSS"
            // Snapshot builds log only the time of day, without the process id
            val logTimeFormat = if (Build.isSNAPSHOT) "{date:$dateTimePattern}" else "$logRuntimeProcessIdColor$constRuntimeProcessPropertyKey$logRuntimeProcessIdColorReset{date:yyyy-MM-dd $dateTimePattern}"
            // Padding level, thread and class name to widths 5, 20 and 30 keeps the columns
            // aligned from line to line.
            val consoleWriterFormat = "$logTimeFormat $consoleLogColor{level|size=5}$consoleLogColorReset $consoleLogContextColor{thread|size=20}$consoleLogColorReset $consoleLogClassColor{class-name|size=30}$consoleLogColorReset {context: prefix}{message}"
            Configuration.set("writer2.format", consoleWriterFormat)
        }
        val logfileSizeLimit = "5mb"

        val logFilePrefix = when (appFlavor) {
            AppFlavor.MainInstance -> {
                logsDirectory.resolve("toolbox")
            }

            AppFlavor.SecondaryInstance -> {
                val dateTimePattern = "yyyyMMdd.HHmmss.SSS"
                val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern(dateTimePattern))
                // Each secondary instance gets its own file, named by its start time to the
                // millisecond plus its process id, so instances running at once never share a log.
                logsDirectory.resolve("secondary").resolve("toolbox.$timestamp.${ProcessHandle.current().pid()}")
            }

            AppFlavor.Frontend -> logsDirectory.resolve("toolbox-ui")
        }

        // The rolling file writer is always enabled.
        Configuration.set("writer1", "rolling file")
        // A file rolls over once it reaches 5 MB; up to 100 backups are kept.
        Configuration.set("writer1.policies", "size: $logfileSizeLimit")
        // Each line starts with the Toolbox version
        val rollingFileWriterFormat =
            "${System.getProperty("TOOLBOX_VERSION")} $constRuntimeProcessPropertyKey {date:yyyy-MM-dd HH:mm:ss.SSS} {level|size=5} {thread|size=20} {class-name|size=30} {context: prefix}{message}"
        Configuration.set("writer1.format", rollingFileWriterFormat)

        // {count} is filled in with tinylog's rolling counter, giving toolbox.0.log, toolbox.1.log
        // and so on.
        Configuration.set("writer1.file", "$logFilePrefix.{count}.log")

        // Tinylog copies the latest file to the file specified by 'writer1.latest'
        Configuration.set("writer1.latest", "$logFilePrefix.latest.log")
        Configuration.set("writer1.charset", "UTF-8")
        Configuration.set("writer1.backups", "100")

        // filter for error writer
        Configuration.set("writer3", "com.jetbrains.toolbox.entry.ErrorCollectingWriter")
        Configuration.set("writer3.level", "error")

        // Returns the file pattern read back as a path with {count} left in place, such as
        // logsDirectory/toolbox.{count}.log for the main instance.
        return org.tinylog.configuration.Configuration.get("writer1.file").toPath()
    }

}
