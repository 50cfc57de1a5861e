package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes

/**
 * Maps an [ImageType] to its corresponding file extension.
 *
 * @return [FileExtension] string representation of the type (e.g., "svg", "png").
 */
val ImageType.fileExtension: FileExtension
    get() = when (this) {
        // The when has no else branch, so adding an ImageType constant fails to compile here until
        // it gets an extension.
        ImageType.SVG -> FileExtension("svg")
        ImageType.PNG -> FileExtension("png")
    }

/**
 * Maps an [ImageType] to its corresponding MIME type.
 */
val ImageType.mediaType: MediaType
    get() = when (this) {
        // Exhaustive like fileExtension: a new ImageType needs a media type here as well, keeping
        // both mappings in step.
        ImageType.SVG -> MediaTypes.Image.SVG
        ImageType.PNG -> MediaTypes.Image.PNG
    }

/**
 * Resolves the [ImageData] associated with this [ImageId] from the global [ImageManager].
 *
 * @receiver [ImageId] to resolve
 * @return [ImageData] if available, or null if not found
 */
fun ImageId.resolve(): ImageData? = ImageManager.INSTANCE?.resolve(this)
