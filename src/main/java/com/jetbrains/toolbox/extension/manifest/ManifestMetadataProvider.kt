package com.jetbrains.toolbox.extension.manifest

import com.jetbrains.toolbox.ExecutablePathProvider

/** What every browser's native messaging manifest says of the host: its name, what it is and what the browser starts. */
class ManifestMetadataProvider(
    private val executablePathProvider: ExecutablePathProvider,
    val applicationId: String,
) {
    val description: String get() = "The program's browser integration"

    val executablePath: String get() = executablePathProvider.getAbsolutePath()
}
