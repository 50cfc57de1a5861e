// Stand-in for the exception report service, which cannot be had here: a small server on this machine for the
// program's `exception_report_url` setting. A POST of the report form the program sends (URL-encoded fields, gzipped
// when its Content-Encoding says so) that holds an `error.stacktrace` is given the next report id: the form's fields
// are written to `<id>.txt` in the service's folder, a line is printed, and the id is the answer's body, as the
// program reads it. Ids go on from the reports already in the folder. Anything else is refused.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.GZIPInputStream

class LocalExceptionReportService(private val folder: File, port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  /** The value of the `exception_report_url` setting. */
  val url: String get() = "http://localhost:${server.address.port}/trackerRpc/idea/createScr"

  init {
    folder.mkdirs()
    server.createContext("/trackerRpc/idea/createScr") { exchange ->
      exchange.use { if (it.requestMethod == "POST") report(it) else send(it, 405, null, "") }
    }
    server.start()
  }

  private fun report(exchange: HttpExchange) {
    val gzipped = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
    val text = (if (gzipped) GZIPInputStream(exchange.requestBody) else exchange.requestBody).readBytes().decodeToString()
    val fields = text.split('&').filter { it.isNotEmpty() }.map { field ->
      field.split('=', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) }.let { it[0] to it.getOrElse(1) { "" } }
    }
    val stackTrace = fields.firstOrNull { it.first == "error.stacktrace" }?.second
      ?: return send(exchange, 400, null, "Not an exception report")
    val id = synchronized(this) {
      val id = (folder.list().orEmpty().mapNotNull { it.removeSuffix(".txt").toIntOrNull() }.maxOrNull() ?: 0) + 1
      File(folder, "$id.txt").writeText(fields.joinToString("") { (name, value) -> "$name: $value\n" })
      id
    }
    val app = fields.firstOrNull { it.first == "app.name.version" }?.second
    val cause = stackTrace.lines().lastOrNull { it.startsWith("Caused by: ") }?.removePrefix("Caused by: ") ?: stackTrace.lines().first()
    println("report $id from $app: $cause")
    send(exchange, 200, "text/plain", id.toString())
  }

  override fun close() = server.stop(0)
}

/** Runs the stand-in: `LocalExceptionReportServiceKt PORT FOLDER` (the reports are written to the folder). */
fun main(args: Array<String>) {
  require(args.size == 2) { "usage: LocalExceptionReportServiceKt PORT FOLDER" }
  val service = LocalExceptionReportService(File(args[1]), args[0].toInt())
  println("Exception report service stand-in at ${service.url}, reports go to ${File(args[1]).absolutePath}")
}
