// Stand-in for the course catalog service that the Learn tab reads (not served here): on this machine, it answers
// GET /api/courses with the catalog file it is given, a JSON list of {"id": ..., "course": {...}} entries.
package servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/** Runs the stand-in: `LocalCourseCatalogKt PORT CATALOG_FILE`; the program reads it with -Dacademy.catalog.url=http://localhost:PORT/api/courses. */
fun main(args: Array<String>) {
  require(args.size == 2) { "usage: LocalCourseCatalogKt PORT CATALOG_FILE" }
  val port = args[0].toInt()
  val catalog = Path.of(args[1])
  val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  server.createContext("/api/courses") { exchange ->
    exchange.use {
      // Read on every request, so an edited catalog is served without a restart.
      if (it.requestMethod != "GET") it.sendResponseHeaders(405, -1) else send(it, 200, "application/json", Files.readString(catalog))
    }
  }
  server.start()
  println("Course catalog stand-in at http://localhost:$port/api/courses, serving $catalog")
}
