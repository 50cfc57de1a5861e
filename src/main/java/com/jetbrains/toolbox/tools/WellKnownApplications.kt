/*
 * Holds fixed tool ids as ToolId values built from the feed's id strings, so code can compare a
 * tool's id against a named constant instead of a literal. The strings are written as the feed
 * writes them, casing and dashes included ("IDEA-U", "PyCharm-C"), and each is created once when
 * the object is first used.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * Tool ids that the program treats specially. The values are the feed's ids.
 */
object WellKnownApplications {
    /**
     * Title-case id of the program as a tool, distinct from the lowercase "toolbox" ChannelId in
     * WellKnownChannelId, which is another type.
     */
    val toolbox = ToolId("Toolbox")
    val unknown = ToolId("Unknown")
    val jetBrainsClient = ToolId("JetBrainsClient")
    val air = ToolId("Air")
    val fleet = ToolId("Fleet")
    val ideaUltimate = ToolId("IDEA-U")
    val ideaComunity = ToolId("IDEA-C")
    val cLion = ToolId("CLion")
    val androidStudio = ToolId("AndroidStudio")
    val webStorm = ToolId("WebStorm")
    val rustRover = ToolId("RustRover")
    val rubyMine = ToolId("RubyMine")
    val rider = ToolId("Rider")
    val reSharperUltimate = ToolId("ReSharperUltimate")
    val pyCharmProfessional = ToolId("PyCharm-P")
    val pyCharmCommunity = ToolId("PyCharm-C")
    val phpStorm = ToolId("PhpStorm")
    val goland = ToolId("Goland")
    val dotTrace = ToolId("dotTrace")
    val dotPeek = ToolId("dotPeek")
    val dotMemory = ToolId("dotMemory")
    val dotCover = ToolId("dotCover")
    val dataSpell = ToolId("DataSpell")
    val dataGrip = ToolId("DataGrip")
    val appCode = ToolId("AppCode")
    val gateway = ToolId("Gateway")
    val space = ToolId("Space")
    val vsCode = ToolId("VSCode")
    val vsCodium = ToolId("VSCodium")
    val cursor = ToolId("Cursor")
    val windsurf = ToolId("Windsurf")
}
