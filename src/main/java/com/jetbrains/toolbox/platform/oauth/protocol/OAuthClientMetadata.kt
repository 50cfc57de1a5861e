package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a client tells the authorization server about itself when it registers (RFC 7591). */
@Serializable
data class OAuthClientMetadata(
  @SerialName("redirect_uris") val redirectUris: List<String>,
  @SerialName("client_name") val clientName: String,
  @SerialName("client_uri") val clientUri: String,
  @SerialName("logo_uri") val logoUri: String,
  val contacts: List<String>,
  @SerialName("software_id") val softwareId: String,
  @SerialName("software_version") val softwareVersion: String,
)
