package com.jetbrains.toolbox.managers.product

import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * Turns one kind of product found on disk into an installed tool.
 */
interface ToolProductHandler {
    fun supports(productInfo: DetectedProductInfo): Boolean

    suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?,
    ): InstalledTool

    /** The tool with what a new scan of its files found. */
    suspend fun updateToolFromProductInfo(installedTool: InstalledTool, detectedToolInstance: DetectedToolInstance): InstalledTool

    /** The feed's tool for a product found on disk, if the feed has one. */
    suspend fun findTool(detectedToolInstance: DetectedToolInstance): AvailableTool?
}
