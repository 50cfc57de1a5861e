package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.UnknownExtension
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Koin names of the fallback deserializers. */
object DefaultDeserializer {
    /** The fallback for channel and tool extensions of an unknown type. */
    const val Extension = "defaultExtensionDeserializer"
}

/** Reads an extension of an unknown type into an [UnknownExtension] and writes it back unchanged. */
class DefaultDeserializerImpl : KSerializer<UnknownExtension> {
    override val descriptor: SerialDescriptor = SerialDescriptor("UnknownExtension", JsonObject.serializer().descriptor)

    override fun deserialize(decoder: Decoder): UnknownExtension =
        UnknownExtension((decoder as JsonDecoder).decodeJsonElement().jsonObject)

    override fun serialize(encoder: Encoder, value: UnknownExtension) {
        (encoder as JsonEncoder).encodeJsonElement(value.data)
    }
}
