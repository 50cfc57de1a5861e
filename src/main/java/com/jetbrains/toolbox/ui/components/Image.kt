/*
 * Draws an image from either a data URI or already decoded image data, and shows a rounded
 * placeholder when there is nothing to draw. The data URI path turns the URI into a media type and
 * bytes, and matches that type to a known image type. It then hands the result to the data path,
 * which loads it into a platform image. A URI that yields no data, or whose type is unknown, ends
 * in the same placeholder as a null input.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.layout.ContentScale
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataResource
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.image.internal.getMediaType
import com.jetbrains.toolbox.platform.mime.internal.DataUri
import com.jetbrains.toolbox.platform.mime.internal.toRawData
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.platform.ui.images.uiImage
import org.jetbrains.crystal.theme.CrystalPalette
import org.tinylog.kotlin.Logger

@Deprecated("Use `org.jetbrains.crystal.Image` instead")
@Composable
fun ImageFromDataUrl(imageContent: DataUri?, modifier: Modifier = Modifier, contentDescription: String? = null, contentScale: ContentScale = ContentScale.Fit, alpha: Float = DefaultAlpha, colorFilter: ColorFilter? = null) {

  // Decoding is cached per URI, so recomposing with an equal URI does not parse it again, and a
  // different URI parses it anew.
  val imageData = remember(imageContent) {
    imageContent?.toRawData()?.let { (mediaType, rawData) ->
      val type = ImageType.entries.find { it.getMediaType().presentation() == mediaType }
      // A media type that matches no known image type gives null, which draws the placeholder
      // instead of failing.
      if (type == null) {
        // Only the first 100 characters of the URI are logged, which keeps large encoded payloads
        // out of the log.
        Logger.warn("Unknown media type $mediaType for image data URI ${imageContent.value.take(100)}...")
        return@let null
      }
      ImageData(rawData, type)
    }
  }

  ImageFromData(imageData, modifier, contentDescription, contentScale, alpha, colorFilter)

}

@Deprecated("Use `org.jetbrains.crystal.Image` instead")
@Composable
fun ImageFromData(imageData: ImageData?, modifier: Modifier = Modifier, contentDescription: String? = null, contentScale: ContentScale = ContentScale.Fit, alpha: Float = DefaultAlpha, colorFilter: ColorFilter? = null) {
  if (imageData == null) {
    Fallback(modifier)
  }
  else {
    Image(ImageDataResource(imageData).getImage().uiImage, contentDescription, modifier, contentScale = contentScale, alpha = alpha, colorFilter = colorFilter)
  }
}

@Composable
private fun Fallback(modifier: Modifier = Modifier) {
  Spacer(
    modifier
      .background(ImagePlaceholderBackgroundColor.current, RoundedCornerShape(ImagePlaceholderCornerRadius))
  )
}

/**
 * Sets saturation to zero, so every colour turns grey while its brightness is kept.
 */
fun ColorFilter.Companion.blackAndWhite() = colorMatrix(ColorMatrix().apply { setToSaturation(0f) })

private val ImagePlaceholderBackgroundColor = CrystalPalette.General.hover
private val ImagePlaceholderCornerRadius = getUnit(0.5)
