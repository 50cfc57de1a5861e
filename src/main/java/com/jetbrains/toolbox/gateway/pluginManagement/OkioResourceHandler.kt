/*
 * Serves the resource URLs that the plugin class loader builds, reading them through the given
 * Okio file system. A "jar:" URL is split at its first "!/" into an archive and an entry, and the
 * entry is read from the archive opened as a zip file system; any other URL is read as a plain
 * file.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import java.io.InputStream
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Paths
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip

/** Opens the resource URLs of the plugin class loader ("jar:<archive>!/<entry>" and "file:") through [fs]. */
class OkioResourceHandler(private val fs: FileSystem) : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection = object : URLConnection(u) {
        override fun connect() = Unit

        override fun getInputStream(): InputStream {
            val spec = u.toExternalForm()
            if (!spec.startsWith("jar:")) return fs.source(Paths.get(u.toURI()).toOkioPath()).buffer().inputStream()
            val separator = spec.indexOf("!/")
            val archive = Paths.get(URI(spec.substring("jar:".length, separator))).toOkioPath()
            // The entry gets a leading slash to become an absolute zip path; for example,
            // "jar:file:/p/a.jar!/x/Y.class" reads "/x/Y.class" inside a.jar.
            return fs.openZip(archive).source(("/" + spec.substring(separator + 2)).toPath()).buffer().inputStream()
        }
    }
}
