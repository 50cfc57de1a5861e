package com.jetbrains.toolbox.platform.compatibility

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataResource

/** A plugin's SVG icon as the program's image: a masked icon may be tinted, any other keeps its colours. */
fun SvgIcon.toImageData(): ImageData = ImageData(data, ImageType.SVG, withMask = type != SvgIcon.IconType.Masked)

fun SvgIcon.toImageDataResource(): ImageResource = ImageDataResource(toImageData())
