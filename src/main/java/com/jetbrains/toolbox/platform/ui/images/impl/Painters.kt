/*
 * Decodes raw image data into Compose painters and declares the composition locals that carry the
 * image resolvers. SVG bytes go through jSvgPainter and PNG bytes through Compose bitmap decoding,
 * and any failure is logged and turned into null instead of being thrown. Both locals throw when
 * they are read without a provider, so a provider must be placed higher in the composition.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import org.jetbrains.annotations.ApiStatus
import org.tinylog.kotlin.Logger

@ApiStatus.Internal
public val LocalImageResolver: ProvidableCompositionLocal<ImageResolver> =
    staticCompositionLocalOf<ImageResolver> { error("ImageResolver is not provided.") }

@ApiStatus.Internal
public val LocalImageIdResolver: ProvidableCompositionLocal<ImageIdResolver> =
    staticCompositionLocalOf<ImageIdResolver> { error("ImageIdResolver is not provided.") }

/**
 * Carries allowTint over from the data unchanged; returns null when decoding failed.
 */
public fun ImageData.decode(): SourceImage? =
    decodeToPainter(this)?.let { painter ->
        SourceImage.PainterSourceImage(painter, allowTint)
    }

/**
 * The when has no else branch, so it must cover every ImageType, and adding a type forces a new
 * branch here.
 */
private fun decodeToPainter(imageData: ImageData): Painter? =
    when (imageData.type) {
        ImageType.SVG -> try {
            jSvgPainter(imageData.bytes)
        } catch (t: Throwable) {
            Logger.error(t)
            null
        }
        ImageType.PNG -> try {
            BitmapPainter(imageData.bytes.decodeToImageBitmap())
        } catch (t: Throwable) {
            Logger.error(t)
            null
        }
    }

/** The same locals under the names some callers import. */
@get:JvmName("getLocalImageResolverAlias")
val localImageResolver: ProvidableCompositionLocal<ImageResolver> get() = LocalImageResolver

/**
 * The JvmName is needed because the default getter name would be the same as the getter of
 * LocalImageIdResolver on the JVM.
 */
@get:JvmName("getLocalImageIdResolverAlias")
val localImageIdResolver: ProvidableCompositionLocal<ImageIdResolver> get() = LocalImageIdResolver
