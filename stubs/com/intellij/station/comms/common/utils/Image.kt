// Stand-in for the station comms library, written from the program's calls: an image sent to an IDE.
package com.intellij.station.comms.common.utils

import kotlinx.serialization.Serializable

@Serializable
enum class ImageType { SVG, PNG }

@Serializable
class Image(val type: ImageType, val bytes: ByteArray)
