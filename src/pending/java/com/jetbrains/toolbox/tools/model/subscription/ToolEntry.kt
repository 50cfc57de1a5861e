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
        val Registry: ToolRegistry = object : ToolRegistry {
            // Private, so tools can only be added to this registry through the overrides below;
            // nothing outside this object can register entries.
            private val registry = WritableRegistry<ToolId>()

            // Each entry must also be declared in ToolRegistry, since these are overrides.
            // Initializers run in declaration order, so every register call completes while the
            // object is being built.
            override val AiAssistant = registry.register(ToolId("AiAssistant"))
            override val IdeaUltimate = registry.register(WellKnownApplications.ideaUltimate)
            override val PhpStorm = registry.register(WellKnownApplications.phpStorm)
            override val PyCharmProfessional = registry.register(WellKnownApplications.pyCharmProfessional)
            override val Rider = registry.register(WellKnownApplications.rider)
            override val Goland = registry.register(WellKnownApplications.goland)
            override val RustRover = registry.register(WellKnownApplications.rustRover)
            override val CLion = registry.register(WellKnownApplications.cLion)
            override val WebStorm = registry.register(WellKnownApplications.webStorm)
            override val RubyMine = registry.register(WellKnownApplications.rubyMine)
            override val DataGrip = registry.register(WellKnownApplications.dataGrip)
            override val ReSharperUltimate = registry.register(WellKnownApplications.reSharperUltimate)
            override val ReSharper = registry.register(ToolId("ReSharper"))
            override val ReSharperCpp = registry.register(ToolId("ReSharperCpp"))
            override val DotCover = registry.register(WellKnownApplications.dotCover)
            override val DotPeek = registry.register(WellKnownApplications.dotPeek)
            override val DotMemory = registry.register(WellKnownApplications.dotMemory)
            override val DotTrace = registry.register(WellKnownApplications.dotTrace)
            override val ReSharperVsCode = registry.register(ToolId("ReSharperVsCode"))

            // Delegated through a property reference, so All is read from the registry on each
            // access rather than copied once.
            override val All by registry::All
        }
    }
}
