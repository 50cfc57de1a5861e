// Stand-in for the organisation machine-config model, written from the program's calls: the file an
// organisation places on a machine (or a user accepts) naming its server and settings. Stored as JSON;
// certificates as PEM text. The signature manifest is carried, not checked.
package com.jetbrains.tbe.config.machine

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

interface TbeMachineConfig {
  val tbeServerUrl: String
  val companyName: String
  val companyLogoUrl: String?
  val overriddenAuthorization: String?
  val expiresAt: Instant?
  val httpsTrustStore: List<X509Certificate>
  val browserUrl: String?
  val additionalHeaders: Map<String, String>
  val ideAnalytics: IdeAnalyticsConfig?
  val organizationSignatureManifest: String?
}

@Serializable
data class IdeAnalyticsConfig(val enabled: Boolean)

object TbeMachineConfigFactory {
  private val json = Json {
    ignoreUnknownKeys = true
    prettyPrint = true
    explicitNulls = false
  }

  @Serializable
  private data class Data(
    val tbeServerUrl: String,
    val companyName: String,
    val companyLogoUrl: String? = null,
    val overriddenAuthorization: String? = null,
    val expiresAt: Instant? = null,
    val httpsTrustStore: List<String> = emptyList(),
    val browserUrl: String? = null,
    val additionalHeaders: Map<String, String> = emptyMap(),
    val ideAnalytics: IdeAnalyticsConfig? = null,
    val organizationSignatureManifest: String? = null,
  )

  private class Config(data: Data) : TbeMachineConfig {
    override val tbeServerUrl = data.tbeServerUrl
    override val companyName = data.companyName
    override val companyLogoUrl = data.companyLogoUrl
    override val overriddenAuthorization = data.overriddenAuthorization
    override val expiresAt = data.expiresAt
    override val httpsTrustStore = data.httpsTrustStore.flatMap { readCertificates(it) }
    override val browserUrl = data.browserUrl
    override val additionalHeaders = data.additionalHeaders
    override val ideAnalytics = data.ideAnalytics
    override val organizationSignatureManifest = data.organizationSignatureManifest
  }

  /** Reads a config file; throws when it is not one. */
  fun fromConfigData(bytes: ByteArray): TbeMachineConfig =
    Config(json.decodeFromString(Data.serializer(), bytes.decodeToString()))

  fun toConfigData(config: TbeMachineConfig): ByteArray = json.encodeToString(
    Data.serializer(),
    Data(
      config.tbeServerUrl,
      config.companyName,
      config.companyLogoUrl,
      config.overriddenAuthorization,
      config.expiresAt,
      config.httpsTrustStore.map { toPem(it) },
      config.browserUrl,
      config.additionalHeaders,
      config.ideAnalytics,
      config.organizationSignatureManifest,
    ),
  ).encodeToByteArray()

  private fun readCertificates(pem: String): List<X509Certificate> =
    CertificateFactory.getInstance("X.509").generateCertificates(ByteArrayInputStream(pem.encodeToByteArray()))
      .filterIsInstance<X509Certificate>()

  private fun toPem(certificate: X509Certificate): String =
    "-----BEGIN CERTIFICATE-----\n" +
      Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) +
      "\n-----END CERTIFICATE-----\n"
}
