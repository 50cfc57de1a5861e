package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes
import java.util.Collections
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.Path

/**
 * Encoded image bytes. [withMask] marks an image whose own colours must be kept (a logo); others may be tinted like
 * text.
 */
class ImageData(val bytes: ByteArray, val type: ImageType, val withMask: Boolean = false) {
    val allowTint: Boolean get() = !withMask
}

/** Names an image held by the image cache (tool icons, downloaded logos). */
@Serializable(with = PersistentImageIdSerializer::class)
data class ImageId(val value: String)

/** An image the program shows: one cached per theme, or one read from a resource. */
sealed interface Image {
    data class IdImage(val lightImageId: ImageId?, val darkImageId: ImageId?) : Image

    data class ResourceImage(val imageResource: ImageResource) : Image

    data object Empty : Image
}

/** Keeps images under [ImageId]s, on disk, so they survive restarts and can be shared between processes. */
interface ImageCache {
    fun resolve(imageId: ImageId): ImageData?

    fun cacheImage(dataUri: DataUri): ImageId?

    suspend fun cacheImage(imageId: ImageId, loader: suspend () -> ImageData?): Boolean

    suspend fun convert(imagePath: Path, withMask: Boolean = true): ImageId?
}

/** The ids of images something still shows; the cache keeps these when it cleans up. */
val trackedImageIds: MutableSet<ImageId> = Collections.synchronizedSet(LinkedHashSet())

fun image(light: ImageId?, dark: ImageId?): Image = Image.IdImage(light, dark)

fun ImageId.getImage(): Image = Image.IdImage(this, this)

@JvmName("imageOf")
fun getImage(imageId: ImageId): Image = imageId.getImage()

fun ImageResource.getImage(): Image = Image.ResourceImage(this)

@JvmName("imageOfResource")
fun getImage(resource: ImageResource): Image = resource.getImage()

/** Image bytes already in memory, the same for both themes. */
class ImageDataResource(private val imageData: ImageData) : ImageResource {
    override fun readImageData(isDark: Boolean): ImageData = imageData
}

fun ImageType.getMediaType(): MediaType = when (this) {
    ImageType.SVG -> MediaTypes.Image.SVG
    ImageType.PNG -> MediaTypes.Image.PNG
}

/** An [ImageId] as its plain string, the form stored in caches and settings. */
object PersistentImageIdSerializer : KSerializer<ImageId> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.platform.image.internal.ImageId", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ImageId) = encoder.encodeString(value.value)

    override fun deserialize(decoder: Decoder): ImageId = ImageId(decoder.decodeString())
}

/** An [Image.IdImage] as "light|dark" (an empty side for none). */
object IdImageSerializer : KSerializer<Image.IdImage> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.platform.image.internal.IdImage", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Image.IdImage) =
        encoder.encodeString("${value.lightImageId?.value.orEmpty()}|${value.darkImageId?.value.orEmpty()}")

    override fun deserialize(decoder: Decoder): Image.IdImage {
        val (light, dark) = decoder.decodeString().split('|', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        return Image.IdImage(light.ifEmpty { null }?.let(::ImageId), dark.ifEmpty { null }?.let(::ImageId))
    }
}
