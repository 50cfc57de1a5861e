/*
 * Builds install info and feed items from stored data, returning null when the source item is
 * missing or invalid.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InstallItemInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import kotlinx.serialization.json.JsonObject

fun InstallItem?.generateInstallItem(): InstallItemInfo? {
    // The download size prefers the patches' size and falls back to the package size when there
    // are no patches.
    return this?.remoteItem?.let { InstallItemInfo(it, this.patches?.downloadSize ?: it.`package`.size) }
}

fun JsonObject.readRemoteFeedItemJSON(): RemoteFeedItem? {
    val item = jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), this["14;;74:q\u0004t_"].toObject())
    return if (!item.isValid()) null else item
}
