package com.jetbrains.toolbox.tools.model

/**
 * A step of an [AdditionalInstallAction]: the feed's own type.
 */
typealias AdditionalInstallStep = com.jetbrains.toolbox.feed.AdditionalInstallStep

fun AdditionalInstallStep.toFeedType(): com.jetbrains.toolbox.feed.AdditionalInstallStep = this
