/*
 * Keeps one non-commercial license entity in step with the free-for-non-commercial tools in the
 * available-tools feed. A coroutine started at construction collects each feed version and queries
 * the tools at least that new. Inside one change block it then either replaces the existing
 * entity's product list or creates a new entity. When a newer version arrives, the unfinished pass
 * is cancelled.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoEntity
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.tools.model.licensing.NCLicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdByTool
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Exposes the free tools feed as a [LicenseInfoEntity].
 */
class FeedLicenseInfoProvider(
    private val availableTools: AvailableToolsFacade,
    coroutineScope: CoroutineScope,
) : LicenseInfoProviderComponentImpl(LicenseSource("feed")) {
    init {
        coroutineScope.launch {
            // collectLatest cancels an unfinished pass when a newer version arrives. A null query
            // result skips that version and leaves the entity as it was.
            availableTools.observeAvailableToolsVersion().asVersionValues().collectLatest { version ->
                val freeTools = availableTools.tools.queryToolsInfoOrNull(
                    ToolPredicate.FreeForNonCommercial,
                    AvailableToolsVersion.Min(version),
                ) ?: return@collectLatest

                val ids = freeTools.map {
                    it.toolId
                }

                change {
                    // singleOrNull yields null both when there is no non-commercial entity and
                    // when there are several, so in either case a new entity is created below.
                    val licenseInfoEntity = LicenseInfoEntity.all().singleOrNull {
                        it.info.type == LicenseType.NON_COMMERCIAL
                    }
                    // The product list is replaced as a whole, so tools dropped from the feed also
                    // drop out of the license.
                    val info = NCLicenseInfo(
                        products = ids.map {
                            ProductIdByTool(it)
                        },
                    )
                    if (licenseInfoEntity != null) {
                        licenseInfoEntity.setInfo(info)
                    } else {
                        LicenseInfoEntity.new(info)
                    }
                }
            }
        }
    }
}
