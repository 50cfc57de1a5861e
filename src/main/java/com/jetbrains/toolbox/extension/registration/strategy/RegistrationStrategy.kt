package com.jetbrains.toolbox.extension.registration.strategy

import com.jetbrains.toolbox.extension.manifest.creator.ManifestCreator
import com.jetbrains.toolbox.interop.Win32Registry
import okio.FileSystem
import okio.Path

/** One way of telling a browser where the native messaging manifest is. */
interface RegistrationStrategy {
    fun register(manifestPath: Path)
}

/** Writes the manifest itself at the path the browser looks at (or that a registry key names). */
class CreateFileStrategy(
    private val manifestCreator: ManifestCreator,
    private val fileSystem: FileSystem,
) : RegistrationStrategy {
    override fun register(manifestPath: Path) {
        manifestPath.parent?.let { fileSystem.createDirectories(it) }
        fileSystem.write(manifestPath) { writeUtf8(manifestCreator.createManifest()) }
    }
}

/** Windows: the browser reads the manifest's path from the default value of [registryKey] under HKCU. */
class UpdateRegistryStrategy(
    private val registry: Win32Registry,
    private val registryKey: String,
) : RegistrationStrategy {
    override fun register(manifestPath: Path) {
        registry.writeValue(Win32Registry.Hive.HKCU, registryKey, "", manifestPath.toString())
    }
}
