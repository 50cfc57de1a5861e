package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.resharper.HiveStorage
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import kotlin.random.Random

/**
 * Gives each ReSharper installation the Visual Studio hive it installs into ("%HIVE%" in the
 * installer's arguments): the one it already has, else a new one kept for later runs.
 */
class HiveManager(private val hiveStorage: HiveStorage<String>) {
    suspend fun getOrUpdateHive(reSharperTool: ReSharperTool): String {
        reSharperTool.extension.hive?.let { return it }
        val key = reSharperTool.installerDirectory.toString()
        hiveStorage.getStoredHive(key)?.let { return it }
        val hive = Random.nextBytes(4).joinToString("") { "%02x".format(it) }
        hiveStorage.storeHive(key, hive)
        return hive
    }
}
