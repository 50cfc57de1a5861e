package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import okio.Path.Companion.toPath

fun LocalFeedItem.toToolInfo(): ReSharperTool<LocalChannel> =
    requireNotNull(toToolInfoOrNull()) { "'${this}' should be ReSharper" }

fun LocalFeedItem.toToolInfoOrNull(): ReSharperTool<LocalChannel>? {
    val reSharperData = this.feedItem.resharper ?: return null
    return ReSharperTool(
        applicationType = this.applicationType,
        build = this.build,
        directory = this.installDir.toPath(),
        reSharperData = reSharperData,
        channel = this.channel,
    )
}
