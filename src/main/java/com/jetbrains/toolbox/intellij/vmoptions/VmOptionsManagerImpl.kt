package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.tools.model.SideEffect
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import java.util.UUID

/**
 * Produced by the handler that moves a custom VM options file; handlers reading the file run after it.
 */
object VmOptionsFileLocationSideEffect : SideEffect

/**
 * Keeps the options every IDE file must hold: a heap size and the address of the port file and
 * token the IDE uses to answer the program.
 */
class VmOptionsValidator(
    private val fileSystem: FileSystem,
    private val portsDirectory: Path,
) {
    /** Writes [xmx] when the file has no heap size or an unreadable one. */
    fun ensureXmxOption(editor: VmOptionsEditor, xmx: VmOption.Xmx?) {
        xmx ?: return
        val current = editor.xmx
        if (current == null || current.bytes() == 0L) editor.applyVmOption(xmx)
    }

    /** Sets a fresh token and port file unless both are set. */
    fun ensureIdeNotificationProperties(editor: VmOptionsEditor) {
        val token = editor.getSystemProperty(TOKEN_PROPERTY)?.value
        val portFile = editor.getSystemProperty(PORT_FILE_PROPERTY)?.value
        if (!token.isNullOrBlank() && !portFile.isNullOrBlank()) return
        fileSystem.createDirectories(portsDirectory)
        val id = UUID.randomUUID().toString()
        editor.setSystemProperty(TOKEN_PROPERTY, UUID.randomUUID().toString())
        editor.setSystemProperty(PORT_FILE_PROPERTY, portsDirectory.resolve("$id.port").toString())
    }

    companion object {
        const val TOKEN_PROPERTY = "toolbox.notification.token"
        const val PORT_FILE_PROPERTY = "toolbox.notification.portFile"
    }
}

class VmOptionsManagerImpl(
    private val fileSystem: FileSystem,
    private val vmOptionsValidator: VmOptionsValidator,
) : VmOptionsManager {

    // Edits run one at a time, so no edit reads a file that another edit is still writing
    private val lock = Any()

    override fun createProvider(path: Path): VmOptionsProvider = VmOptionsEditor(read(path))

    override fun edit(path: Path, rules: VmOptionsManager.ValidationRules, block: VmOptionsEditor.() -> Unit): VmOptionsProvider = synchronized(lock) {
        val editor = VmOptionsEditor(read(path))
        editor.block()
        vmOptionsValidator.ensureXmxOption(editor, rules.xmx)
        vmOptionsValidator.ensureIdeNotificationProperties(editor)
        path.parent?.let { fileSystem.createDirectories(it) }
        // Written beside the file and moved over it in one step, so a reader sees the old or the new text, never a part
        val written = "$path.tmp".toPath()
        fileSystem.sink(written).buffer().use { sink ->
            editor.options.forEach { sink.writeUtf8(it.toString()).writeUtf8("\n") }
        }
        fileSystem.atomicMove(written, path)
        editor
    }

    /** Blank lines are dropped and the rest trimmed; a missing file has no options. */
    private fun read(path: Path): List<VmOption> {
        if (!fileSystem.exists(path)) return emptyList()
        return fileSystem.read(path) { readUtf8() }.lines()
            .filterNot { it.isBlank() }
            .map { VmOption.createVmOption(it.trim()) }
    }
}
