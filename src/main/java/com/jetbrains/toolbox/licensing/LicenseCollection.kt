package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.Instant

/**
 * Interface for a collection of licenses ([T]s).
 */
interface LicenseCollection<T : LicenseInfo> {
    /**
     * The list of licenses that make up this [LicenseCollection].
     */
    val licenses: Collection<T>
    /**
     * Returns a collection holding only the licenses for which [predicate] is true.
     */
    fun filter(predicate: (T) -> Boolean): LicenseCollection<T>

    /**
     * Filters this [LicenseCollection] for [LicenseInfo] objects of the specified [clazz].
     */
    fun <S : LicenseInfo> filterIsInstance(clazz: Class<S>): LicenseCollection<S>

    /**
     * Filters this [LicenseCollection] for [LicenseInfo] objects valid for [toolId] or [salesCode].
     */
    fun filter(toolId: ToolId? = null, salesCode: String? = null): LicenseCollection<T>

    /**
     * Filters this [LicenseCollection] for [LicenseInfo] objects valid for [tool].
     */
    fun filter(tool: InstalledTool): LicenseCollection<T>

    /**
     * Returns best [LicenseInfo] at the specified instant [at].
     */
    fun best(at: Instant): T?
}
