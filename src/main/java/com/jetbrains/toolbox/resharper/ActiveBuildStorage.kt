package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import java.util.Properties
import okio.FileSystem
import okio.Path

/**
 * Remembers which ReSharper build is registered in each Visual Studio hive; an empty build means none.
 */
interface ActiveBuildStorage {
    suspend fun getActiveBuild(extension: ReSharperToolExtension): BuildNumber?

    suspend fun setActiveBuild(extension: ReSharperToolExtension, build: BuildNumber)
}

/**
 * Hives and active builds in one properties file each, keyed by hive (or installer directory for hives).
 */
class PropertiesFileStorage(private val fileSystem: FileSystem, private val file: Path) : ActiveBuildStorage, HiveStorage<String> {
    private fun load(): Properties = Properties().apply {
        if (fileSystem.exists(file)) fileSystem.read(file) { load(inputStream()) }
    }

    private fun store(properties: Properties) {
        file.parent?.let { fileSystem.createDirectories(it) }
        fileSystem.write(file) { properties.store(outputStream(), null) }
    }

    private fun ReSharperToolExtension.key() = "build." + (hive ?: "")

    override suspend fun getActiveBuild(extension: ReSharperToolExtension): BuildNumber? =
        load().getProperty(extension.key())?.let { BuildNumber(it) } ?: extension.activeBuild

    override suspend fun setActiveBuild(extension: ReSharperToolExtension, build: BuildNumber) =
        store(load().apply { setProperty(extension.key(), build.value) })

    override suspend fun getStoredHive(key: String): String? = load().getProperty("hive.$key")

    override suspend fun storeHive(key: String, hive: String) = store(load().apply { setProperty("hive.$key", hive) })
}
