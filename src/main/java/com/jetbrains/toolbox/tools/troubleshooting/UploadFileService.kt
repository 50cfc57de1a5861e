/*
 * Uploads a local file to an upload server in two requests and returns a link for browsing the
 * result. A POST to /sign sends the file name, the method "put" and the octet-stream content type,
 * and gets back a signed URL, extra headers and a folder name. A PUT then sends the file bytes to
 * that signed URL with those headers. A non-success status on either request throws
 * RuntimeException. One HttpClient per instance is reused across calls.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import okio.Path

class UploadFileService {
    private val uploadServerUrl = "https://uploads.example"
    private val json = Json { ignoreUnknownKeys = true }
    private val httpClient = HttpClient(CIO) {
        install(ContentNegotiation) {
            json()
        }
    }
    
    suspend fun uploadFile(file: Path): Url {
        val fileName = file.toFile().name
        
        // Step 1: Get signed URL from the upload server
        val signRequest = SignRequest(
            fileName,
            "put",
            ContentType.Application.OctetStream.toString()
        )
        
        val signResponse = httpClient.post("$uploadServerUrl/sign") {
            contentType(ContentType.Application.Json.withParameter("charset", "utf-8"))
            accept(ContentType.Application.Json)
            setBody(signRequest)
        }
        
        // Signing must succeed first, since the PUT depends on the URL and headers in this
        // response.
        if (!signResponse.status.isSuccess()) {
            throw RuntimeException("Failed to get signed URL: ${signResponse.status}")
        }
        
        val responseBody = signResponse.body<String>()
        // The body is read as text and decoded with ignoreUnknownKeys, so extra fields in the
        // reply do not fail parsing.
        val signResponseData = json.decodeFromString<SignResponse>(responseBody)
        
        // Step 2: Upload the file to the signed URL
        val uploadResponse = httpClient.put(signResponseData.url) {
            contentType(ContentType.Application.OctetStream)
            // Apply headers from sign response
            signResponseData.headers.forEach { (key, value) ->
                header(key, value)
            }
            // The whole file is read into memory as one byte array.
            setBody(file.toFile().readBytes())
        }
        
        if (!uploadResponse.status.isSuccess()) {
            throw RuntimeException("Failed to upload file: ${uploadResponse.status}")
        }
        
        // Step 3: Construct the browse URL for the uploaded folder
        val browseUrl = "$uploadServerUrl/browse#${signResponseData.folderName}"
        // The folder name goes into the fragment after "#", so folder "abc" yields the upload
        // server's /browse#abc.
        return URLBuilder(browseUrl).build()
    }
}
