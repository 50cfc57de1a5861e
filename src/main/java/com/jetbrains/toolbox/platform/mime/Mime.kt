package com.jetbrains.toolbox.platform.mime

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A media (MIME) type such as "image/png". */
@Serializable
data class MediaType(val type: String, val subType: String) {
    fun presentation(): String = "$type/$subType"

    override fun toString(): String = presentation()

    companion object {
        /** Parses "type/subtype" (parameters after ';' are dropped); null for anything else. */
        fun parse(text: String): MediaType? {
            val main = text.substringBefore(';').trim()
            val slash = main.indexOf('/')
            if (slash <= 0 || slash == main.length - 1) return null
            return MediaType(main.substring(0, slash).lowercase(), main.substring(slash + 1).lowercase())
        }
    }
}

/** A "data:" URI carrying inline content, e.g. "data:image/png;base64,iVBOR...". */
@Serializable(with = DataUriSerializer::class)
data class DataUri(val value: String) {
    companion object {
        /** A base64 data URI of [bytes] typed [mediaType]. */
        fun from(mediaType: String, bytes: ByteArray): DataUri = DataUri("data:$mediaType;base64," + Base64.getEncoder().encodeToString(bytes))
    }
}

/** The media type and the decoded bytes of a data URI; null when it is not one or its base64 does not decode. */
fun DataUri.toRawData(): Pair<String, ByteArray>? {
    if (!value.startsWith("data:")) return null
    val comma = value.indexOf(',')
    if (comma < 0) return null
    val header = value.substring(5, comma)
    val payload = value.substring(comma + 1)
    val mediaType = header.substringBefore(';').ifEmpty { "text/plain" }
    val bytes = if (header.endsWith(";base64")) {
        try {
            Base64.getMimeDecoder().decode(payload)
        } catch (e: IllegalArgumentException) {
            return null
        }
    } else {
        java.net.URLDecoder.decode(payload.replace("+", "%2B"), Charsets.UTF_8).toByteArray()
    }
    return mediaType to bytes
}

object DataUriSerializer : KSerializer<DataUri> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.jetbrains.toolbox.platform.mime.DataUri", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DataUri) = encoder.encodeString(value.value)

    override fun deserialize(decoder: Decoder): DataUri = DataUri(decoder.decodeString())
}
