package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

private val productInfoJson = Json { ignoreUnknownKeys = true }

/** The IDE's product-info.json at [path]; null when it is missing or does not parse. */
internal fun readProductInfo(fileSystem: FileSystem, path: Path): IntelliJProductInfo? {
    if (!fileSystem.exists(path)) return null
    return try {
        productInfoJson.decodeFromString(IntelliJProductInfo.serializer(), fileSystem.read(path) { readUtf8() })
    } catch (e: Exception) {
        Logger.warn(e) { "Can't read $path" }
        null
    }
}

/** The product code and build number of the IDE's build.txt ("IU-241.14494.240"); null when missing or malformed. */
internal fun readBuildTxt(fileSystem: FileSystem, path: Path): Pair<IntelliJProductCode, BuildNumber>? {
    if (!fileSystem.exists(path)) return null
    val text = try {
        fileSystem.read(path) { readUtf8() }.trim()
    } catch (e: Exception) {
        Logger.warn(e) { "Can't read $path" }
        return null
    }
    val code = text.substringBefore('-', "")
    val build = text.substringAfter('-', "")
    if (code.isEmpty() || build.isEmpty()) return null
    return IntelliJProductCode(code) to BuildNumber(build)
}
