package com.jetbrains.toolbox.common.io

import com.intellij.util.io.Compressor
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.NonWritableChannelException
import java.nio.channels.SeekableByteChannel
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermission
import java.util.UUID
import okio.FileHandle
import okio.FileSystem
import okio.Path

/** A size in bytes. */
@JvmInline
value class FileSize(val bytes: Long) : Comparable<FileSize> {
    val kibibytes: Long get() = bytes / 1024

    operator fun plus(other: FileSize): FileSize = FileSize(bytes + other.bytes)

    override fun compareTo(other: FileSize): Int = bytes.compareTo(other.bytes)

    companion object {
        val ZERO: FileSize = FileSize(0)
    }
}

val Long.bytes: FileSize get() = FileSize(this)

operator fun File.div(child: String): File = resolve(child)

operator fun java.nio.file.Path.div(child: String): java.nio.file.Path = resolve(child)

/** True when [other] is this directory or lies under it. */
operator fun java.nio.file.Path.contains(other: java.nio.file.Path): Boolean =
    other.toAbsolutePath().normalize().startsWith(toAbsolutePath().normalize())

/** True when [other] is this directory or lies under it. */
operator fun Path.contains(other: Path): Boolean = other.normalized().startsWith(normalized())

private fun Path.startsWith(prefix: Path): Boolean = segments.take(prefix.segments.size) == prefix.segments && root == prefix.root

val Path.nameWithoutExtension: String get() = name.substringBeforeLast('.')

val Path.extensionWithoutDot: String get() = name.substringAfterLast('.', "")

/** Copies [source] (a file or a whole directory) to [target], replacing files that are there. */
fun FileSystem.copyRecursively(source: Path, target: Path) {
    if (metadataOrNull(source)?.isDirectory == true) {
        createDirectories(target)
        for (child in list(source)) copyRecursively(child, target / child.name)
    } else {
        target.parent?.let { createDirectories(it) }
        copy(source, target)
        // A tool's launchers and runtime stay runnable in the copy
        if (Files.isExecutable(source.toNioPath())) setExecutable(target, true, join = false)
    }
}

@JvmName("copyRecursivelyIn")
fun copyRecursively(fileSystem: FileSystem, source: Path, target: Path) = fileSystem.copyRecursively(source, target)

/** Moves [source] to [target] atomically where the file system can; otherwise copies and then deletes. */
fun FileSystem.safeAtomicMove(source: Path, target: Path) {
    try {
        target.parent?.let { createDirectories(it) }
        atomicMove(source, target)
    } catch (e: IOException) {
        copyRecursively(source, target)
        deleteRecursively(source)
    }
}

/** As [safeAtomicMove]; with [replaceExisting] whatever an interrupted earlier move left at [target] goes first. */
fun FileSystem.safeAtomicMove(source: Path, target: Path, replaceExisting: Boolean) {
    if (replaceExisting && exists(source) && exists(target)) deleteRecursively(target)
    safeAtomicMove(source, target)
}

@JvmName("safeAtomicMoveIn")
fun safeAtomicMove(fileSystem: FileSystem, source: Path, target: Path) = fileSystem.safeAtomicMove(source, target)

fun FileSystem.isWritable(path: Path): Boolean = Files.isWritable(path.toNioPath())

fun FileSystem.isReadable(path: Path): Boolean = Files.isReadable(path.toNioPath())

fun FileSystem.canonicalizeOrNull(path: Path): Path? = try {
    canonicalize(path)
} catch (e: IOException) {
    null
}

/** The total size of the files under [path] (the file's own size for a file); unreadable entries count as empty. */
fun FileSystem.calculateSizeRecursively(path: Path): FileSize {
    val metadata = metadataOrNull(path) ?: return FileSize.ZERO
    if (!metadata.isDirectory) return FileSize(metadata.size ?: 0)
    return (listOrNull(path) ?: emptyList()).fold(FileSize.ZERO) { total, child -> total + calculateSizeRecursively(child) }
}

/** A new empty directory under [parent] whose name starts with [prefix]. */
fun FileSystem.createTempDirectory(parent: Path, prefix: String): Path {
    createDirectories(parent)
    return (parent / "$prefix-${UUID.randomUUID()}").also { createDirectory(it, mustCreate = true) }
}

/** Sets the execute permission for the owner, or for everyone when [join] is false. A no-op where there are none. */
fun FileSystem.setExecutable(path: Path, value: Boolean, join: Boolean = true) =
    setPermission(path, value, join, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE)

fun FileSystem.setReadable(path: Path, value: Boolean, join: Boolean = true) =
    setPermission(path, value, join, PosixFilePermission.OWNER_READ, PosixFilePermission.GROUP_READ, PosixFilePermission.OTHERS_READ)

fun FileSystem.setWritable(path: Path, value: Boolean, join: Boolean = true) =
    setPermission(path, value, join, PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.OTHERS_WRITE)

private fun setPermission(path: Path, value: Boolean, ownerOnly: Boolean, owner: PosixFilePermission, group: PosixFilePermission, others: PosixFilePermission): Boolean {
    val nio = path.toNioPath()
    return try {
        val permissions = Files.getPosixFilePermissions(nio, LinkOption.NOFOLLOW_LINKS).toMutableSet()
        val affected = if (ownerOnly) listOf(owner) else listOf(owner, group, others)
        if (value) permissions += affected else permissions -= affected.toSet()
        Files.setPosixFilePermissions(nio, permissions)
        true
    } catch (e: UnsupportedOperationException) {
        val file = nio.toFile()
        when (owner) {
            PosixFilePermission.OWNER_EXECUTE -> file.setExecutable(value, ownerOnly)
            PosixFilePermission.OWNER_READ -> file.setReadable(value, ownerOnly)
            else -> file.setWritable(value, ownerOnly)
        }
    } catch (e: IOException) {
        false
    }
}

/** A new, not yet existing path under this directory for a temporary directory named after [prefix]. */
fun java.nio.file.Path.getTempDirectory(prefix: String): java.nio.file.Path = resolve("$prefix-${UUID.randomUUID()}")

/** A new, not yet existing path under [tempLocation] (which is created) for a temporary directory named after [appName]. */
fun getTempDirectory(fileSystem: FileSystem, tempLocation: Path, appName: String): Path {
    fileSystem.createDirectories(tempLocation)
    return tempLocation / "$appName-${UUID.randomUUID()}"
}

fun java.nio.file.Path.listOrNull(): List<java.nio.file.Path>? = try {
    Files.list(this).use { it.toList() }
} catch (e: IOException) {
    null
}

/** Deletes this file or directory tree, retrying read-only files after making them writable; true when it is gone. */
fun java.nio.file.Path.forceDeleteRecursively(): Boolean {
    val file = toFile()
    if (!file.exists()) return true
    file.walkBottomUp().forEach { if (!it.delete()) { it.setWritable(true); it.delete() } }
    return !file.exists()
}

fun File.isEmptyDirectory(): Boolean = isDirectory && list().isNullOrEmpty()

private fun FileSystem.listOrNull(path: Path): List<Path>? = try {
    list(path)
} catch (e: IOException) {
    null
}

/** Renames [source] to [target] in one step (an empty directory at [target] is replaced), with no copy fallback. */
fun unsafeRename(source: Path, target: Path) {
    Files.move(source.toNioPath(), target.toNioPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE)
}

/** What the log needs to know about [path]: whether it is there, its kind, size and access. */
fun FileSystem.info(path: Path): String {
    val metadata = metadataOrNull(path) ?: return "$path: does not exist"
    val kind = if (metadata.isDirectory) "directory" else if (metadata.symlinkTarget != null) "link" else "file"
    return "$path: $kind, size=${metadata.size}, readable=${isReadable(path)}, writable=${isWritable(path)}"
}

/** This size, or zero when there is none. */
fun FileSize?.orZero(): FileSize = this ?: FileSize.ZERO

/** The macOS application bundle at [directory]: the directory itself when it is one, else the only `.app` inside it. */
fun FileSystem.getMacAppUnderDirectory(directory: Path): Path? =
    if (directory.name.endsWith(".app")) directory
    else listOrNull(directory).orEmpty().singleOrNull { it.name.endsWith(".app") && metadataOrNull(it)?.isDirectory == true }

/** [relativePath] resolved under [root]; a path that would leave [root] is refused. */
fun getPathUnderRootDirectory(root: File, relativePath: String): File {
    val rootPath = root.toPath().toAbsolutePath().normalize()
    val resolved = rootPath.resolve(relativePath).normalize()
    if (!resolved.startsWith(rootPath)) throw IOException("$relativePath is outside of $root")
    return resolved.toFile()
}

/** Adds every entry of the zip archive [zip] under the folder [prefix]. */
fun Compressor.addAllFromZip(zip: java.nio.file.Path, prefix: String) {
    FileSystems.newFileSystem(zip).use { zipFileSystem ->
        zipFileSystem.rootDirectories.forEach { addDirectory(prefix, it) }
    }
}

/** The file read through a [SeekableByteChannel], as archive readers need; closing the channel leaves the handle open. */
fun FileHandle.toSeekableByteChannel(): SeekableByteChannel = object : SeekableByteChannel {
    private var position = 0L
    private var open = true

    override fun read(dst: ByteBuffer): Int {
        val bytes = ByteArray(dst.remaining())
        val count = read(position, bytes, 0, bytes.size)
        if (count <= 0) return -1
        dst.put(bytes, 0, count)
        position += count
        return count
    }

    override fun write(src: ByteBuffer): Int = throw NonWritableChannelException()

    override fun position(): Long = position

    override fun position(newPosition: Long): SeekableByteChannel = apply { position = newPosition }

    override fun size(): Long = this@toSeekableByteChannel.size()

    override fun truncate(size: Long): SeekableByteChannel = throw NonWritableChannelException()

    override fun isOpen(): Boolean = open

    override fun close() {
        open = false
    }
}

/** Moves this file to [target], replacing a file that is there. */
fun File.moveFile(target: File) {
    Files.move(toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
}
