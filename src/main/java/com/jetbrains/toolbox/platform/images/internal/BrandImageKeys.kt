/*
 * Names logo icons as ImageKey constants, with ids prefixed "jetbrains/" or "third-party/", and
 * lists each object's keys by hand rather than by reflection.
 */
package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.ImageKey

/** Logos of the maker's products. */
object JetBrainsImageKeys {
    val jetBrains: ImageKey = ImageKey("jetbrains/jetbrains")
    val JetBrains: ImageKey @JvmName("getJetBrainsAlias") get() = jetBrains
    val toolbox: ImageKey = ImageKey("jetbrains/toolbox")
    val aiAssistant: ImageKey = ImageKey("jetbrains/ai-assistant")
    val cwm: ImageKey = ImageKey("jetbrains/cwm")
}

/** Logos of other companies' products and services. */
object ThirdPartyImageKeys {
    val google: ImageKey = ImageKey("third-party/google")
    val linux: ImageKey = ImageKey("third-party/linux")
    val slack: ImageKey = ImageKey("third-party/slack")
    val windows: ImageKey = ImageKey("third-party/windows")
    val x: ImageKey = ImageKey("third-party/x")
    val youTube: ImageKey = ImageKey("third-party/youtube")
}

/**
 * The list is written out by hand, so the JetBrains alias, which returns jetBrains, is not
 * repeated. A key added above appears here only once it is also added to this list.
 */
fun JetBrainsImageKeys.allKeys(): List<ImageKey> = listOf(jetBrains, toolbox, aiAssistant, cwm)

fun ThirdPartyImageKeys.allKeys(): List<ImageKey> = listOf(google, linux, slack, windows, x, youTube)
