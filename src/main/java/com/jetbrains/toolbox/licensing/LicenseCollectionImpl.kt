/*
 * Holds a read-only list of licenses plus an update time; every filter returns a new collection
 * carrying the same updatedAt. best picks one license by narrowing the list in stages and falls
 * back to the previous set whenever a stage would leave nothing.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.validForSalesCode
import com.jetbrains.toolbox.tools.model.licensing.validForToolId
import kotlinx.datetime.Instant

/**
 * Implementation of an immutable [LicenseCollection].
 */
data class LicenseCollectionImpl<T : LicenseInfo>(
    override val licenses: List<T> = emptyList(),
    val updatedAt: Instant = Instant.DISTANT_PAST,
) : LicenseCollection<T> {
    override fun filter(predicate: (T) -> Boolean) = copy(licenses = licenses.filter(predicate))
    override fun <S : LicenseInfo> filterIsInstance(clazz: Class<S>): LicenseCollection<S> =
        LicenseCollectionImpl(licenses = licenses.filterIsInstance(clazz), updatedAt = updatedAt)

    /**
     * A license passes if either the tool check or the sales-code check holds.
     */
    override fun filter(toolId: ToolId?, salesCode: String?) = filter {
        it.validForToolId(toolId) || it.validForSalesCode(salesCode)
    }

    override fun filter(tool: InstalledTool) = filter {
        it.validFor(tool)
    }

    override fun best(at: Instant): T? {
        // 1. Prefer active licenses
        var licenses = licenses.filter { it.active }.takeIf { it.isNotEmpty() } ?: licenses

        // 2. Prefer licenses valid at the given instant
        licenses = licenses.filter { it.validUntil >= at }.takeIf { it.isNotEmpty() } ?: licenses

        // 3. Check the best licensing strength
        val max = licenses.maxOfOrNull {
            // The type values are compared, and null is returned only when the collection is
            // empty.
            it.type
        } ?: return null

        // 4. Prefer the one that is valid the longest
        return licenses.filter { it.type == max }.maxByOrNull {
            // Example at 2025: license A is active and valid until 2024, and license B is inactive
            // and valid until 2030. Step 1 keeps only A. Step 2 finds none still valid, so it
            // keeps A, and A is returned.
            it.validUntil
        }
    }
}
