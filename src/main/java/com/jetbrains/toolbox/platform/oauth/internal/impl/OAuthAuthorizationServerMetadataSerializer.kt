/*
 * Converts server metadata to and from its raw JSON object, so the stored form is exactly the JSON
 * that the metadata wraps.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.app.oauth.OAuthAuthorizationServerMetadata

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

internal object OAuthAuthorizationServerMetadataSerializer : KSerializer<OAuthAuthorizationServerMetadata> {
  /**
   * Because it borrows JsonObject's descriptor and serializer, this works only with a kotlinx JSON
   * encoder and decoder.
   */
  override val descriptor: SerialDescriptor
    get() = JsonObject.serializer().descriptor

  override fun serialize(
    encoder: Encoder,
    value: OAuthAuthorizationServerMetadata
  ) {
    encoder.encodeSerializableValue(JsonObject.serializer(), value.json)
  }

  /**
   * Wraps the decoded object as it is, without reading any of its fields here.
   */
  override fun deserialize(decoder: Decoder): OAuthAuthorizationServerMetadata {
    return OAuthAuthorizationServerMetadata(
      decoder.decodeSerializableValue(JsonObject.serializer())
    )
  }
}
