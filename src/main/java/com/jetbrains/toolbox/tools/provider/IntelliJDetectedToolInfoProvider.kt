package com.jetbrains.toolbox.tools.provider

import com.jetbrains.app.os.Os
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Detects an IntelliJ-based installation from its product-info.json file.
 *
 * When a build.txt file is present next to it, the product code and build number
 * are taken from that file. On macOS both files are under Contents/Resources.
 */
class IntelliJDetectedToolInfoProvider(
    private val os: Os,
    private val fileSystem: FileSystem
) : DetectedToolInfoProvider {

    override suspend fun provideFor(pathToScan: Path): DetectedProductInfoAndIcon? {
        // Both paths are relative and get resolved against pathToScan, so on macOS pathToScan must
        // be the directory that contains Contents.
        val (productInfoFilePath, buildTxtPath) =
            if (os == Os.Mac) {
                val contents = "Contents".toPath()
                val resources = contents.resolve("Resources")
                resources.resolve("product-info.json") to resources.resolve("build.txt")
            } else {
                "product-info.json".toPath() to "build.txt".toPath()
            }

        val productInfoFile = readProductInfo(fileSystem, pathToScan.resolve(productInfoFilePath))
        val detectedDetails = if (productInfoFile != null) {
            // build.txt is read only after product-info.json parses; without product-info.json
            // nothing is detected, even if build.txt exists.
            val buildTxt = readBuildTxt(fileSystem, pathToScan.resolve(buildTxtPath))
            if (buildTxt != null) {
                val (productCode, buildNumber) = buildTxt
                // build.txt wins over product-info.json for product code and build number; every
                // other field stays.
                productInfoFile.copy(buildNumber = buildNumber, productCode = productCode)
            } else
                productInfoFile
        } else
            return null

        return DetectedProductInfoAndIcon(detectedDetails, detectedDetails.icon)
    }
}
