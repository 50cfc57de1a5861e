/*
 * Fetches the signed-in user's profile, the organization's details and the organization logo over
 * HTTP, using the session taken from the current coroutine context. Profile and organization
 * lookups share requestDetails, which sends the authorization value, throws on an unsuccessful
 * result and decodes the body as JSON. The logo path requires a Downloaded result, rejects HTML
 * replies and returns the bytes as a base64 data URI.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.datamodel.SpaceOrganizationDetails
import com.jetbrains.toolbox.datamodel.SpaceProfileDetails
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import com.jetbrains.toolbox.platform.mime.DataUri
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.DeserializationStrategy

object SpaceDetailsProvider {

  /**
   * The $fields query limits the reply to username and name; the dollar sign is escaped so Kotlin
   * does not read it as a string template.
   */
  suspend fun provideProfileDetails(baseUrl: String, authorization: String): SpaceProfileDetails {
    return requestDetails(
      url = "$baseUrl/api/http/team-directory/profiles/me?\$fields=username,name",
      deserializer = SpaceProfileDetails.serializer(),
      authorization
    )
  }

  /**
   * Unlike the other public methods, authorization comes before baseUrl here; only name and logoId
   * are copied into the returned OrganizationDetails.
   */
  suspend fun provideOrganizationDetails(authorization: String, baseUrl: String): OrganizationDetails {
    val details: SpaceOrganizationDetails = requestDetails(
      url = "$baseUrl/api/http/organization?\$fields=logoId,name",
      deserializer = SpaceOrganizationDetails.serializer(),
      authorization
    )

    return OrganizationDetails(details.name, details.logoId)
  }

  private suspend fun <D : Any> requestDetails(url: String, deserializer: DeserializationStrategy<D>, authorization: String): D {
    val session = currentCoroutineContext().session
    // Replies are capped at 5 * 1024 * 1024 = 5,242,880 bytes; the authorization goes in token2
    // while token stays null.
    val (detailsResult, data) = session.getAsync(url, expectedSizeMax = 5 * 1024 * 1024, token = null, token2 = authorization)
    if (!detailsResult.isSuccessful) {
      error("Failed to fetch user details by url: $url error: ${detailsResult.retrieveMessage()}")
    }

    // The body is read as UTF-8 text before parsing, so a reply whose shape does not match the
    // deserializer throws here.
    return jsonx.decodeFromString(deserializer, data.decodeToString())
  }

  @OptIn(ExperimentalEncodingApi::class)
  suspend fun requestOrganizationLogo(baseUrl: String, logoId: String, authorization: String): DataUri {
    val session = currentCoroutineContext().session
    val url = "$baseUrl/${"d"}/$logoId"
    val (detailsResult, data) = session.getAsync(url, expectedSizeMax = 5 * 1024 * 1024, token2 = authorization)
    // Only a Downloaded result passes, which also lets contentType be read below through the smart
    // cast.
    if (detailsResult !is DownloadResult.Downloaded) {
      error("Failed to fetch logo by url: $url error: ${detailsResult.retrieveMessage()}")
    }

    // an HTML page instead of an image usually means a login page
    if (detailsResult.contentType?.contains("text/html") == true) {
      error("Failed to fetch logo by url: $url, possibly is not authorized in space")
    }

    // For example, a contentType of image/png yields a URI starting with data:image/png;base64,
    // followed by the encoded bytes.
    return DataUri("data:${detailsResult.contentType};base64," + Base64.encode(data))
  }

  /**
   * Error results give their own error text; every other result falls back to toString.
   */
  private fun DownloadResult.retrieveMessage(): String {
    return when (this) {
      is DownloadResult.Error -> error
      else -> toString()
    }
  }
}
