/*
 * ToolEntry pairs a tool id with its display name, an optional icon, an optional platform and its
 * overview access. Its companion holds one shared ToolRegistry object whose properties each
 * register a ToolId into a private writable registry as they are initialized. The registry's All
 * list is then read through from that writable registry.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications

/**
 * A tool entry, optionally bound to a specific platform.
 */
data class ToolEntry(
    val toolId: ToolId,
    val name: String,
    val icon: Image?,
    val platform: Os?,
    val overviewAccess: OverviewAccess,
) {
    companion object {
        /**
         * The registry of all known tools.
         */
        val registry: ToolRegistry = object : ToolRegistry {
            // This must stay above the overrides: Kotlin runs property initializers top to bottom,
            // so any register call placed before it would run against an uninitialized registry.
            private val registry = WritableRegistry<ToolId>()

            override val aiAssistant = registry.register(ToolId("AiAssistant"))
            override val ideaUltimate = registry.register(WellKnownApplications.ideaUltimate)
            override val phpStorm = registry.register(WellKnownApplications.phpStorm)
            override val pyCharmProfessional = registry.register(WellKnownApplications.pyCharmProfessional)
            override val rider = registry.register(WellKnownApplications.rider)
            override val goland = registry.register(WellKnownApplications.goland)
            override val rustRover = registry.register(WellKnownApplications.rustRover)
            override val cLion = registry.register(WellKnownApplications.cLion)
            override val webStorm = registry.register(WellKnownApplications.webStorm)
            override val rubyMine = registry.register(WellKnownApplications.rubyMine)
            override val dataGrip = registry.register(WellKnownApplications.dataGrip)
            override val reSharperUltimate = registry.register(WellKnownApplications.reSharperUltimate)
            override val reSharper = registry.register(ToolId("ReSharper"))
            override val reSharperCpp = registry.register(ToolId("ReSharperCpp"))
            override val dotCover = registry.register(WellKnownApplications.dotCover)
            override val dotPeek = registry.register(WellKnownApplications.dotPeek)
            override val dotMemory = registry.register(WellKnownApplications.dotMemory)
            override val dotTrace = registry.register(WellKnownApplications.dotTrace)
            override val reSharperVsCode = registry.register(ToolId("ReSharperVsCode"))

            // This delegates to the writable registry's All on every read, so it reflects the
            // registrations above.
            override val All by registry::All
        }
    }
}
