/*
 * Builds view states for tool categories and their entries from the subscription model.
 * ToolCategoryViewState.of maps every ToolEntry in a category through ToolEntryViewState.of. It
 * keeps the category name and the entry order, and marks each entry installed against one shared
 * set of installed tool descriptions. Both classes compare and hash by all their constructor
 * values.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

class ToolCategoryViewState(
    val name: LocalizableString,
    val tools: List<ToolEntryViewState>
) {
    override fun toString(): String {
        return "ToolCategoryViewState(name=$name, tools=$tools)"
    }

    /**
     * Combines name and tools with the usual 31 multiplier, matching the fields that equals
     * checks.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + tools.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolCategoryViewState) return false

        if (name != other.name) return false
        // List equality means two categories differ when the same entries appear in another order.
        if (tools != other.tools) return false

        return true
    }

    companion object {
        /**
         * The same installedTools set is passed to every entry, and an empty category gives an
         * empty tools list.
         */
        fun of(toolCategory: ToolCategory, installedTools: Set<ToolDescription>) =
            ToolCategoryViewState(toolCategory.name, toolCategory.tools.map {
                ToolEntryViewState.of(it, installedTools)
            })

    }

    class ToolEntryViewState(
        val toolId: ToolId,
        val name: String,
        val icon: Image?,
        val isInstalled: Boolean,
        val platform: Os?,
        val overviewAccess: OverviewAccess
    ) {
        override fun toString(): String {
            return "ToolEntryViewState(toolId=$toolId, name=$name, icon=$icon, isInstalled=$isInstalled, platform=$platform, overviewAccess=$overviewAccess)"
        }

        /**
         * A missing icon or platform contributes 0, consistent with equals treating two nulls as
         * equal.
         */
        override fun hashCode(): Int {
            var result = toolId.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + (icon?.hashCode() ?: 0)
            result = 31 * result + isInstalled.hashCode()
            result = 31 * result + (platform?.hashCode() ?: 0)
            result = 31 * result + overviewAccess.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ToolEntryViewState) return false

            if (toolId != other.toolId) return false
            if (name != other.name) return false
            if (icon != other.icon) return false
            if (isInstalled != other.isInstalled) return false
            if (platform != other.platform) return false
            if (overviewAccess != other.overviewAccess) return false

            return true
        }

        companion object {
            /**
             * isInstalled is true only when some description has the same toolId and is itself
             * flagged installed. A matching description with isInstalled false, or an empty set,
             * gives false.
             */
            fun of(toolEntry: ToolEntry, installedTools: Set<ToolDescription>) = ToolEntryViewState(
                toolId = toolEntry.toolId,
                name = toolEntry.name,
                icon = toolEntry.icon,
                isInstalled = installedTools.any { it.toolId == toolEntry.toolId && it.isInstalled },
                platform = toolEntry.platform,
                overviewAccess = toolEntry.overviewAccess
            )
        }


    }

}
