// Stand-in for the download host of tool archives and patches, which cannot be had here: a small server on this
// machine that serves the files of one folder at the URLs a local feed names (http://localhost:PORT/<path in the
// folder>), as the program's file downloader asks for them: HEAD for the length and ETag, GET from an offset with
// `Range: bytes=N-` (206 and Content-Range), and 304 for an `If-None-Match` that names the file's current ETag.
// Each request is printed, so a user sees what the program fetched.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class LocalDownloadServer(private val folder: File, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  /** The address a feed's package URLs start with. */
  val url: String get() = "http://localhost:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use { serve(it) } }
    server.start()
  }

  private fun serve(exchange: HttpExchange) {
    val path = URLDecoder.decode(exchange.requestURI.rawPath, Charsets.UTF_8).trimStart('/')
    val file = File(folder, path)
    val range = exchange.requestHeaders.getFirst("Range")
    println("${exchange.requestMethod} /$path${range?.let { " ($it)" } ?: ""}")
    if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
    val eTag = "\"${file.length().toString(16)}-${file.lastModified().toString(16)}\""
    exchange.responseHeaders.set("ETag", eTag)
    exchange.responseHeaders.set("Accept-Ranges", "bytes")
    if (exchange.requestHeaders.getFirst("If-None-Match") == eTag) return exchange.sendResponseHeaders(304, -1)
    val from = range?.let { Regex("""bytes=(\d+)-""").matchEntire(it)?.groupValues?.get(1)?.toLong() } ?: 0L
    if (from > file.length()) {
      exchange.responseHeaders.set("Content-Range", "bytes */${file.length()}")
      return exchange.sendResponseHeaders(416, -1)
    }
    val length = file.length() - from
    if (exchange.requestMethod == "HEAD") {
      exchange.responseHeaders.set("Content-Length", length.toString())
      return exchange.sendResponseHeaders(200, -1)
    }
    if (from > 0) exchange.responseHeaders.set("Content-Range", "bytes $from-${file.length() - 1}/${file.length()}")
    exchange.sendResponseHeaders(if (from > 0) 206 else 200, if (length == 0L) -1 else length)
    file.inputStream().use { input ->
      input.skipNBytes(from)
      input.copyTo(exchange.responseBody)
    }
  }

  override fun close() = server.stop(0)
}

/** Runs the stand-in: `LocalDownloadServerKt PORT FOLDER`. */
fun main(args: Array<String>) {
  require(args.size == 2) { "usage: LocalDownloadServerKt PORT FOLDER" }
  val server = LocalDownloadServer(File(args[1]), args[0].toInt())
  println("Download server stand-in at ${server.url}, serving ${File(args[1]).absolutePath}")
}
