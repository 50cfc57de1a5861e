/*
 * A serializable pair of optional light and dark icon image ids, each written with the persistent
 * image id serializer; EMPTY holds neither.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer

import kotlinx.serialization.Serializable

@Serializable
data class IconSet(
    @Serializable(with = PersistentImageIdSerializer::class)
    val light: ImageId?,
    @Serializable(with = PersistentImageIdSerializer::class)
    val dark: ImageId?,
) {
    companion object {
        val EMPTY = IconSet(null, null)
    }
}
