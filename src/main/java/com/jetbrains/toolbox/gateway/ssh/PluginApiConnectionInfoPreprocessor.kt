package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.io.path.absolutePathString
import kotlin.text.Charsets
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import java.nio.file.Path as JavaPath

/**
 * Preprocesses [SshConnectionInfo] provided to us via plugin API into [ConnectionInfo] that can be used internally in
 * our daemon SSH client implementation.
 * The main differences between the two are:
 * - [SshConnectionInfo.sshConfig] must be written to a file if it exists,
 *   with the content of the existing [SshConnectionInfo.sshConfigPath] file appended if it exists.
 * - [SshConnectionInfo.privateKeys] must be written to files if they exist,
 *   and their paths must be combined with the existing [SshConnectionInfo.privateKeyPaths].
 */
class PluginApiConnectionInfoPreprocessor(
    private val fs: FileSystem,
) {
    private val tempKeyDirectory = StandardPaths.toolboxCacheLocation / "ssh_keys"
    private val tempConfigDirectory = StandardPaths.toolboxCacheLocation / "ssh_configs"

    fun preprocess(sshConnectionInfo: SshConnectionInfo): ConnectionInfo {
        // An unreadable or missing config path throws out of preprocess, since this read is
        // outside any try.
        val existingSshConfig: String = sshConnectionInfo.sshConfigPath?.let { sshConfigPath ->
            fs.source(sshConfigPath.toPath()).buffer().use {
                it.readString(Charsets.UTF_8)
            }
        } ?: ""

        // Plugin config goes first. OpenSSH keeps the first value it sees for each option, so
        // these entries override the existing file's. If saving fails, the original sshConfigPath
        // is used instead.
        val combinedSshConfig: String? = sshConnectionInfo.sshConfig?.let { newSshConfig ->
            val fullConfig = "$newSshConfig\n$existingSshConfig"
            saveConfigToFile(fullConfig.toByteArray(Charsets.UTF_8))?.toString()
        }
        // Keys written here are listed before the caller's privateKeyPaths.
        val combinedPrivateKeyPaths = sshConnectionInfo.privateKeys?.mapNotNull { saveKeyToFile(it)?.toString() }.orEmpty()
        val combinedEnvironment = sshConnectionInfo.environment.orEmpty()

        return ConnectionInfo(
            host = sshConnectionInfo.host,
            userName = sshConnectionInfo.userName,
            port = sshConnectionInfo.port.takeIf { it != 0 },
            privateKeys = (combinedPrivateKeyPaths + sshConnectionInfo.privateKeyPaths.orEmpty()),
            sshConfigPath = combinedSshConfig?: sshConnectionInfo.sshConfigPath,
            shouldUseSystemSshConfig = sshConnectionInfo.shouldUseSystemConfiguration,
            shouldUseSystemSshAgent = sshConnectionInfo.shouldUseSystemSshAgent,
            shouldAskForPassword = sshConnectionInfo.shouldAskForPassword,
            askpassExecutablePath = sshConnectionInfo.askpassExecutable,
            environment = combinedEnvironment,
            connectionTimeoutMilliseconds = sshConnectionInfo.connectionTimeoutMillis,
        )
    }

    private fun saveKeyToFile(byteArray: ByteArray): Path? =
        saveToFile(tempKeyDirectory, byteArray)

    private fun saveConfigToFile(byteArray: ByteArray): Path? =
        saveToFile(tempConfigDirectory, byteArray)

    @OptIn(ExperimentalEncodingApi::class)
    private fun saveToFile(parentDir: Path, byteArray: ByteArray): Path? {
        // File name derived from a digest of the content, so different contents get different files
        val hash = Base64.UrlSafe.encode(MessageDigest.getInstance("SHA-256").digest(byteArray))
        // 16 Base64url characters keep 96 bits of the 256-bit digest. Identical content maps to
        // the same file name.
        val name = hash.take(16)
        val path = parentDir / name

        return try {
            fs.createDirectories(parentDir)

            // sink with mustCreate = true fails on an existing file, so an earlier copy is deleted
            // and rewritten. This also resets its permissions.
            if (fs.exists(path)) {
                fs.delete(path)
            }

            fs.sink(path, mustCreate = true).buffer().use { it.write(byteArray) }

            // Ensure that the content is not world-readable. On Windows, we remove ACL permissions beyond the owner below.
            if (Os.isUnix()) {
                // Directory 700 and file 600, so only the owner can list or read them.
                Files.setPosixFilePermissions(parentDir.toNioPath(), PosixFilePermissions.fromString("rwx------"))
                Files.setPosixFilePermissions(path.toNioPath(), PosixFilePermissions.fromString("rw-------"))
            }

            // Runs on every OS. It returns early where the file system has no ACL view.
            clearAclForOwner(path.toNioPath())
            clearAclForOwner(parentDir.toNioPath())

            path
        } catch (e: IOException) {
            Logger.warn(e, "Failed to save file to $path.")
            null
        }
    }

    private fun clearAclForOwner(path: JavaPath) {
        // Take the AclFileAttributeView view from the file (only for Windows)
        val view = Files.getFileAttributeView(path, AclFileAttributeView::class.java) ?: return
        // Accounts whose existing ACL entries are kept
        val pluginsPermittedAccounts = listOf("SYSTEM", "Administrators")

        // Set the ACE based on our permitted users, and remove others
        val ownerAllowEntry = AclEntry
            .newBuilder()
            .setPrincipal(Files.getOwner(path))
            .setType(AclEntryType.ALLOW)
            .setPermissions(*AclEntryPermission.entries.toTypedArray())
            .build()
        Logger.debug("Clearing ACL for ${path.absolutePathString()}")
        Logger.debug("'${path.absolutePathString()}' ACL before:${view.acl.joinToString()}")
        view.acl =
            view.acl
                        .filter { ace ->
                            val name = ace.principal().name
                            // Substring match, so principals such as "NT AUTHORITY\SYSTEM" or
                            // "BUILTIN\Administrators" keep their entries. Every other entry is
                            // dropped before the owner's full-access entry is appended.
                            pluginsPermittedAccounts.any { approvedOwner -> name.contains(approvedOwner) }
                        } + ownerAllowEntry
        Logger.debug("'${path.absolutePathString()}' ACL after:=${view.acl.joinToString()}")
    }

}
