/*
 * Sets up a Netty pipeline to serve HTTP and builds small status responses. addHttpServerCodec
 * appends handlers in a fixed order, so any handler added afterwards receives whole
 * FullHttpRequest objects that have passed the CORS check. createStatusResponse returns a complete
 * response whose body is a short HTML page or plain text naming the status.
 */
package com.jetbrains.toolbox.network.util

import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpRequestDecoder
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseEncoder
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.cors.CorsConfigBuilder
import io.netty.handler.codec.http.cors.CorsHandler
import io.netty.handler.stream.ChunkedWriteHandler
import java.nio.CharBuffer
import kotlin.text.Charsets

fun addHttpServerCodec(pipeline: ChannelPipeline) {
  // Outbound messages run from tail to head, so this first handler encodes responses after every
  // later handler has written them.
  pipeline.addLast("httpRequestEncoder", HttpResponseEncoder())
  // Limits are 16384 bytes for the initial line, 16384 for headers and 8192 per body chunk.
  pipeline.addLast("httpRequestDecoder", HttpRequestDecoder(16384, 16384, 8192))

  // 180 * 1024 * 1024 = 188,743,680 bytes; a body above this is rejected by the aggregator instead
  // of being passed on.
  val maxContentLength = 180 * 1024 * 1024

  pipeline.addLast("httpObjectAggregator", HttpObjectAggregator(maxContentLength))
  // The other handlers are added under fixed names, so calling this twice on one pipeline fails on
  // a duplicate name; only the chunked writer is skipped when one is already present.
  if (pipeline.get(ChunkedWriteHandler::class.java) == null) {
    pipeline.addLast("chunkedWriteHandler", ChunkedWriteHandler())
  }
  // No web origin is trusted: a cross-origin request is refused and no page may read an answer.
  val config = CorsConfigBuilder
    .forOrigins()
    .shortCircuit()
    .allowCredentials()
    .allowedRequestMethods(HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.HEAD, HttpMethod.PATCH)
    .allowedRequestHeaders("origin", "accept", "authorization", "content-type", "x-ijt", "x-requested-with")
    .build()

  // Added last so it sees aggregated requests; with shortCircuit a request from a disallowed
  // origin is answered here and never reaches later handlers.
  pipeline.addLast("corsHandler", CorsHandler(config))
}

fun createStatusResponse(
  responseStatus: HttpResponseStatus,
  request: HttpRequest?,
  description: String? = null,
  usePlainText: Boolean = false
): HttpResponse {
  // The HEAD answer always uses HTTP/1.1 and sets no content headers.
  if (request != null && request.method() == HttpMethod.HEAD) {
    // Response to HEAD must not have body
    return DefaultFullHttpResponse(HttpVersion.HTTP_1_1, responseStatus, Unpooled.EMPTY_BUFFER)
  }
  // The status text reads as code and reason, such as "404 Not Found".
  val message = responseStatus.toString()
  val builder = StringBuilder()
  // With plain text, NOT_FOUND and description "gone" give the body "404 Not Found\ngone".
  if (usePlainText) {
    builder.append(message)
    if (description != null) {
      builder.append("\n").append(description)
    }
  }
  else {
    builder.append("<!doctype html><title>").append(message).append("</title>")
      .append("<h1 style=\"text-align: center\">").append(message).append("</h1>")
    if (description != null) {
      builder.append("<p>").append(description).append("</p>")
    }
  }

  // Content-Length is taken from the encoded buffer, so it counts UTF-8 bytes, not characters.
  val content = ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(builder), Charsets.UTF_8)
  val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, responseStatus, content)
  response.headers()
    .set(HttpHeaderNames.CONTENT_TYPE, if (usePlainText) HttpHeaderValues.TEXT_PLAIN else HttpHeaderValues.TEXT_HTML)
    .setInt(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes())

  return response
}
