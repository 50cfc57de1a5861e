// Stand-in for the course catalog service that the Learn tab reads (not served here): on this machine, it answers
// GET /api/courses with the catalog file it is given, a JSON list of {"id": ..., "course": {...}} entries.
package servers

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/** Usage: LocalCourseCatalog CATALOG_FILE [PORT]; the program reads it with -Dacademy.catalog.url=http://127.0.0.1:PORT/api/courses. */
fun main(args: Array<String>) {
  val catalog = Path.of(args.first())
  val port = args.getOrNull(1)?.toInt() ?: 8089
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/api/courses") { exchange ->
    try {
      if (exchange.requestMethod != "GET") {
        exchange.sendResponseHeaders(405, -1)
      }
      else {
        // Read on every request, so an edited catalog is served without a restart.
        val body = Files.readAllBytes(catalog)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
      }
    }
    finally {
      exchange.close()
    }
  }
  server.start()
  println("Course catalog on http://127.0.0.1:$port/api/courses from $catalog")
}
