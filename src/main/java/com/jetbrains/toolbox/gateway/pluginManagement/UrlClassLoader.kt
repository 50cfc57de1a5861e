/*
 * Builds a child-first class loader over a classpath of file URLs, reading classes, resources and
 * native libraries through an okio FileSystem rather than through the JDK's own URL handling.
 * Non-file URLs are dropped from the roots searched here, but they are still handed to the
 * URLClassLoader superclass. Directory roots are read directly. Jar and zip roots are opened as
 * zip file systems on first use and cached per root until close. Every lookup tries these roots in
 * classpath order first and only then the parent loader.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.createTempDirectory
import org.tinylog.kotlin.Logger
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip
import java.io.IOException
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Paths
import java.security.CodeSource
import java.security.cert.Certificate
import java.util.Collections
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * url is the classpath entry as given, path is its canonical form, and isJar is set only for names
 * ending in .jar or .zip.
 */
private data class Root(val url: URL, val path: Path, val isJar: Boolean)

@Suppress("MagicNumber")
fun urlClassLoader(
    classpath: Array<URL>,
    parentClassLoader: ClassLoader,
    fs: FileSystem,
): URLClassLoader {

    val roots: List<Root> = classpath.mapNotNull { url ->
        if (url.protocol != "file") {
            null
        } else {
            // okio canonicalize throws if the entry cannot be resolved, so a missing file on the
            // classpath makes construction fail.
            val path = fs.canonicalize(Paths.get(url.toURI()).toOkioPath())
            Root(url, path, path.name.endsWith(".jar") || path.name.endsWith(".zip"))
        }
    }

    /**
     * computeIfAbsent opens each archive at most once, even when classes load concurrently. If
     * openZip throws, nothing is stored, so a later lookup tries again.
     */
    val loadedRoots = ConcurrentHashMap<Root, FileSystem>()

    /**
     * Any failure, whether opening the archive or reading its metadata, is logged and reported as
     * absent, so one bad jar cannot break a search across all roots.
     */
    fun resourceExists(root: Root, resource: String): Boolean {
        return if (!root.isJar) {
            fs.metadataOrNull(root.path.resolve(resource))?.isRegularFile ?: false
        } else {
            try {
                val zipFs = try {
                    loadedRoots.computeIfAbsent(root) { fs.openZip(root.path) }
                } catch (_: IOException) {
                    Logger.warn("Failed to open zip file: ${root.path}")
                    return false
                }
                zipFs.metadataOrNull(resource.toPath())?.isRegularFile ?: false
            } catch (e: Throwable) {
                Logger.warn(e, "Failed to read metadata from zip file: ${root.path}")
                false
            }
        }
    }

    /**
     * Returns null when the entry is not a regular file. Only a failure to open the archive is
     * caught here; read errors propagate to the caller.
     */
    fun readResource(root: Root, resource: String): ByteArray? {
        return if (!root.isJar) {
            val targetPath = root.path.resolve(resource)
            if (fs.metadataOrNull(targetPath)?.isRegularFile == true) {
                fs.source(targetPath).buffer().use { it.readByteArray() }
            } else {
                null
            }
        } else {
            val zipFs = try {
                loadedRoots.computeIfAbsent(root) { fs.openZip(root.path) }
            } catch (_: IOException) {
                Logger.warn("Failed to open zip file: ${root.path}")
                return null
            }
            val targetPath = resource.toPath()
            if (zipFs.metadataOrNull(targetPath)?.isRegularFile == true) {
                zipFs.source(targetPath).buffer().use { it.readByteArray() }
            } else {
                null
            }
        }
    }

    /**
     * Both URL forms carry an OkioResourceHandler, so opening them reads through the same fs. For
     * example, root file:/p/a.jar and resource x/y.txt give jar:file:/p/a.jar!/x/y.txt.
     */
    fun resourceUrl(root: Root, resource: String): URL {
        return if (root.isJar) {
            URL(null, "jar:${root.url.toExternalForm()}!/$resource", OkioResourceHandler(fs))
        } else {
            URL(null, root.path.resolve(resource).toFile().toURI().toString(), OkioResourceHandler(fs))
        }
    }

    return object : URLClassLoader(classpath, parentClassLoader) {

        override fun addURL(url: URL?) {
            // Keeps the URL list free of duplicates.
            if (!urLs.contains(url)) {
                super.addURL(url)
            }
        }

        override fun findResource(name: String): URL? {
            // The first root in classpath order wins.
            roots.firstOrNull { root ->
                resourceExists(root, name)
            }?.let { root ->
                return resourceUrl(root, name)
            }
            return null
        }

        override fun findResources(name: String): Enumeration<URL> {
            return Collections.enumeration(
                roots.filter { root ->
                    resourceExists(root, name)
                }.map { root ->
                    resourceUrl(root, name)
                }
            )
        }

        override fun getResource(name: String): URL? {
            // Own roots are checked before the parent, which reverses the usual parent-first
            // order.
            return findResource(name) ?: parent.getResource(name)
        }

        override fun getResources(name: String): Enumeration<URL> {
            val ownResources = findResources(name)
            val parentResources = parent.getResources(name)
            // buildSet keeps insertion order, so own resources come first and a URL found by both
            // loaders appears once.
            val result = buildSet {
                ownResources?.asIterator()?.let {
                    for (item in it) {
                        add(item)
                    }
                }
                parentResources?.asIterator()?.let {
                    for (item in it) {
                        add(item)
                    }
                }
            }
            return Collections.enumeration(result)
        }

        override fun findLibrary(libname: String?): String? {
            if (libname == null) return null

            // platform-specific file name of the native library
            val libraryName = System.mapLibraryName(libname)

            // For example, libname foo on Linux maps to libfoo.so and is looked up as
            // native/libfoo.so.
            val resourcePath = "native/$libraryName"

            val resourceRoot = roots.firstOrNull { root -> resourceExists(root, resourcePath) }

            if (resourceRoot == null) {
                return super.findLibrary(libname)
            }

            // A library inside an archive has no file path of its own, so it is copied out first.
            // Each call creates a fresh temporary directory.
            if (resourceRoot.isJar) {
                val tempDir = fs
                    .createTempDirectory(StandardPaths.pluginDataPath, "tbx-native-$libname")
                val outLibrary: Path = tempDir.resolve(libraryName)
                // The copy and its directory are removed when the JVM exits.
                tempDir.toFile().deleteOnExit()
                outLibrary.toFile().deleteOnExit()
                fs.sink(outLibrary).buffer().use { out ->
                    val data = readResource(resourceRoot, resourcePath)
                    out.write(data!!)
                }

                return fs.canonicalize(outLibrary).toFile().absolutePath
            } else {
                return fs.canonicalize(resourceRoot.path.resolve(resourcePath)).toFile().absolutePath
            }
        }

        override fun findClass(name: String): Class<*> {

            // For example, com.a.B$C becomes com/a/B$C.class.
            val path = name.replace('.', '/') + ".class"

            val (classRoot, bytes) = roots.firstNotNullOfOrNull { root ->
                readResource(root, path)?.let { root to it }
            } ?: throw ClassNotFoundException(name)

            // With no certificates, the class's protection domain records only the classpath entry
            // it came from.
            val cs = CodeSource(classRoot.url, null as Array<Certificate>?)
            return defineClass(name, bytes, 0, bytes.size, cs)
        }

        override fun loadClass(name: String, resolve: Boolean): Class<*> {
            // The lock is per class name, so the findLoadedClass check and the define cannot race
            // for the same name.
            synchronized(getClassLoadingLock(name)) {

                var c = findLoadedClass(name)

                //1. try to load from ourselves
                if (c == null) {
                    try {
                        // A miss in our roots is swallowed so that the parent gets a chance.
                        c = findClass(name)
                    } catch (_: ClassNotFoundException) {
                    }
                }

                //2. try to load from parent
                if (c == null) {
                    // The standard lookup is parent-first and throws ClassNotFoundException if the
                    // class is still not found.
                    c = super.loadClass(name, resolve)
                }

                if (resolve) {
                    resolveClass(c)
                }

                return c
            }
        }

        override fun close() {
            // Drops the cached zip file systems, so any later lookup would reopen the archives.
            loadedRoots.clear()
            super.close()
        }
    }
}
