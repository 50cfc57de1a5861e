/*
 * Keeps an in-memory table that maps image IDs either to decoded image bytes or to a recorded
 * failure. The table is fed by data URIs, image files and caller-supplied loaders, and is mirrored
 * to a JSON file and an older line-based file in the cache directory. On construction it registers
 * itself as the ImageManager instance, blocking-loads the JSON cache, fills gaps from the older
 * file, and then starts a coroutine that rewrites both files whenever trackedImageIds yields a new
 * ID. Each write goes to a temporary file and is moved into place, with tempFileLock guarding
 * temporary files and fileLock guarding the real ones. A final write runs from the exit hook after
 * the background writer is stopped.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.trackedImageIds
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.toRawData
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.fileExtension
import com.jetbrains.toolbox.tools.image.mediaType

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Charsets
import kotlin.text.toHexString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

import org.tinylog.kotlin.Logger

class ImageManagerImpl(
    private val fileSystem: FileSystem,
    cacheDir: Path,
    private val oldCachePath: Path,
    exitTrigger: ExitTrigger,
    coroutineScope: CoroutineScope
) : ImageManager {

    private val cachePath = cacheDir.resolve("images.json")
    private val fileLock = Mutex()
    private val tempFileLock = Mutex()

    /**
     * Values are CachedImage or NoImage, where NoImage records a failed load; getCachedImage
     * treats NoImage exactly like a missing entry.
     */
    private val images = ConcurrentHashMap<ImageId, CacheValue>()

    init {
        ImageManager.INSTANCE = this

        // Loading finishes before the writer starts, and runBlocking makes the constructor wait
        // for it. Loaded entries whose IDs are never tracked are dropped by the next write.
        if (fileSystem.exists(cachePath) || fileSystem.exists(oldCachePath)) {
            runBlocking {
                initFromCache()
            }
        }
        startWritingCache(coroutineScope, exitTrigger)
    }

    private fun startWritingCache(cs: CoroutineScope, exitTrigger: ExitTrigger) {
        val imageIdsToCache = HashSet<ImageId>()

        // Start a long running coroutine that updates the cache file when new image IDs are found
        val writer = cs.launch {
            // Only one loop-started write runs at a time, because the previous job is cancelled
            // and joined before the shared set grows. This means no write ever iterates
            // imageIdsToCache while it is being changed.
            var cacheWriter: Job? = null
            for (imageId in trackedImageIds) {
                if (imageId !in imageIdsToCache) {
                    cacheWriter?.cancelAndJoin()
                    imageIdsToCache += imageId
                    // Start the new writer
                    cacheWriter = launch {
                        writeCache(imageIdsToCache)
                    }
                }
            }
            // Keeps this job alive until the exit hook cancels it, even after trackedImageIds runs
            // out.
            awaitCancellation()
        }

        // Stop the writer before running the before exit logic to wait for the cache to be updated
        exitTrigger.beforeExit {
            // Cancelling writer also cancels any cacheWriter launched inside it, so the writeCache
            // below is the only write left and sees every collected ID.
            writer.cancelAndJoin()
            writeCache(imageIdsToCache)
        }
    }

    /**
     * Makes sure of [cachePath] contains current information about the images of [interestingIds].
     * Any currently cached image that is not part of [interestingIds] is lost.
     */
    internal suspend fun writeCache(interestingIds: Set<ImageId>) {
        // Get all the cached images before locking [tempFileLock]
        val imagesToCache = interestingIds.mapNotNull { currentId ->
            getCachedImage(currentId)?.let { currentId to it }
        }.toMap()

        // Example: cacheDir/images.json is written first as cacheDir/images.json.tmp. IDs whose
        // entry is absent or NoImage were already dropped by getCachedImage, so they never reach
        // the file.
        val tempFile = "$cachePath.tmp".toPath()
        tempFileLock.withLock {
            try {
                // Creates the cache directory if it does not exist yet.
                tempFile.parent?.let { fileSystem.createDirectories(it) }
                fileSystem.sink(tempFile).buffer().use { sink ->
                    Json.encodeToBufferedSink(cacheSerializer, imagesToCache, sink)
                }
            } catch (e: Exception) {
                Logger.error(e, "Failed to write the image cache")
                return
            }
        }

        // The move runs under fileLock so readCache never reads during it. A failed write or move
        // returns early, which leaves both files as they were.
        fileLock.withLock {
            try {
                fileSystem.atomicMove(tempFile, cachePath)
            } catch (e: Exception) {
                Logger.error(e, "Failed to move the image cache into place")
                return
            }
        }

        // The same snapshot is mirrored in the old line format, so both files describe the same
        // set of images.
        writePreviousCache(imagesToCache)
    }

    /**
     * A missing file or any read or decode error yields an empty map. In that case initFromCache
     * takes every entry from the old-format file instead.
     */
    private suspend fun readCache(): Map<ImageId, CacheValue.CachedImage> = fileLock.withLock {
        if (!fileSystem.exists(cachePath)) return emptyMap()
        try {
            fileSystem.source(cachePath).buffer().use { source ->
                Json.decodeFromBufferedSource(cacheSerializer, source)
            }
        } catch (e: Exception) {
            Logger.warn(e, "Failed to read the image cache")
            emptyMap()
        }
    }

    private suspend fun initFromCache() {
        val cache = readCache()
        // The old file is consulted only for IDs absent from the JSON cache, so a JSON entry
        // always wins over an old-format line with the same ID.
        val previousCache = readPreviousCache(cache.keys)
        images.putAll(cache)
        images.putAll(previousCache)
    }

    /**
     * Updates [oldCachePath] to contain current information about the image of [images].
     * Any images that is already present in or is not part of [images] is lost.
     */
    private suspend fun writePreviousCache(images: Map<ImageId, CacheValue.CachedImage>) {
        val tempFile = "$oldCachePath.tmp".toPath()
        tempFileLock.withLock {
            try {
                tempFile.parent?.let { fileSystem.createDirectories(it) }

                fileSystem.sink(tempFile).buffer().use { sink ->
                    images.forEach { (id, cachedImage) ->
                        sink.writeUtf8(id.value)
                        sink.writeUtf8(" ")
                        cachedImage.sourcePath?.let { source ->
                            sink.writeUtf8("file://")
                            sink.writeUtf8(source.toString())
                        } ?: run {
                            val data = cachedImage.imageData
                            val dataUrl = DataUri.from(data.type.mediaType.presentation(), data.bytes)
                            sink.writeUtf8(dataUrl.value)
                        }
                        sink.writeUtf8("\n")
                    }
                }
            } catch (e: Exception) {
                Logger.error(e, "Failed to write the previous image cache")
                return
            }
        }

        // Unlike writeCache, a failed move here is only logged, since no later step depends on it.
        fileLock.withLock {
            try {
                fileSystem.atomicMove(tempFile, oldCachePath)
            } catch (e: Exception) {
                Logger.error(e, "Failed to move the previous image cache into place")
            }
        }
    }

    /**
     * Reads the previous format used to store cached images information and converts entries to the new format.
     * [alreadyExistingIds] are skipped, for them entry will be taken from the main cache storage.
     */
    private suspend fun readPreviousCache(alreadyExistingIds: Set<ImageId>): Map<ImageId, CacheValue.CachedImage> = fileLock.withLock {
        if (!fileSystem.exists(oldCachePath)) return emptyMap()

        val result = HashMap<ImageId, CacheValue.CachedImage>()
        fileSystem.source(oldCachePath).buffer().use { source ->
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: continue

                // Limiting to 2 because image path can contain spaces. But can't allow zero spaces.
                val chunks = line.split(" ", limit = 2)
                if (chunks.size == 2) {
                    val imageId = ImageId(chunks[0])
                    // Ignore images already present in new storage
                    if (imageId in alreadyExistingIds) continue

                    // Lines whose image can't be reloaded, such as a deleted file or an unknown
                    // media type, are left out of the result.
                    fromOldFormat(chunks[1])?.let { cachedImage ->
                        result[imageId] = cachedImage
                    }
                }
            }
        }
        result
    }

    /**
     * NoImage entries and unknown IDs both log a warning and return null.
     */
    override fun resolve(imageId: ImageId): ImageData? {
        return getCachedImage(imageId)?.imageData ?: run {
            Logger.warn("Unknown image id: $imageId")
            null
        }
    }

    override fun getPathOrNull(imageData: ImageId): Path? {
        return getCachedImage(imageData)?.sourcePath
    }

    private fun getCachedImage(imageData: ImageId): CacheValue.CachedImage? {
        return images[imageData] as? CacheValue.CachedImage
    }

    /**
     * The ID is the hex SHA-256 of the URI text, so equal URIs share one entry. computeIfAbsent
     * decodes each URI once, always with the mask on, and a failed decode stays as NoImage, so
     * later calls with that URI return null without retrying.
     */
    override fun cacheImage(dataUri: DataUri): ImageId? {
        val imageId = ImageId(SHA256.run {
            update(dataUri.value.toByteArray(Charsets.UTF_8))
            digest()
        }.toHexString())
        val cached = images.computeIfAbsent(imageId) {
            readImageData(dataUri, withMask = true)?.let {
                CacheValue.CachedImage(it, null)
            } ?: CacheValue.NoImage
        }

        return if (cached == CacheValue.NoImage) {
            null
        } else {
            imageId
        }
    }

    override suspend fun convert(imagePath: Path, withMask: Boolean): ImageId? {
        val imageId = ImageId(SHA256.run {
            update(imagePath.toString().toByteArray(Charsets.UTF_8))
            // The mask flag is hashed in as one extra byte, so the same path converted with and
            // without a mask gets two IDs.
            update(if (withMask) 1.toByte() else 0.toByte())
            digest()
        }.toHexString())
        val imageData = loadImage {
            readImageData(imagePath, withMask)
        }
        val cachedImage = if (imageData != null) {
            CacheValue.CachedImage(imageData, imagePath)
        } else {
            CacheValue.NoImage
        }

        // Unlike cacheImage(dataUri), every call rereads the file and replaces the entry,
        // including replacing an image with NoImage if the read now fails.
        images[imageId] = cachedImage

        return if (imageData != null) {
            imageId
        } else {
            null
        }
    }

    /**
     * Stores the result under the caller's ID, replacing any earlier entry. A loader that returns
     * null or throws leaves NoImage in place.
     */
    override suspend fun cacheImage(imageId: ImageId, loader: suspend () -> ImageData?): Boolean {
        val loadedImage = loadImage(loader)
        val cachedImage = if (loadedImage != null) {
            CacheValue.CachedImage(loadedImage, null)
        } else {
            CacheValue.NoImage
        }
        images[imageId] = cachedImage
        return loadedImage != null
    }

    private suspend fun loadImage(loader: suspend () -> ImageData?): ImageData? {
        return try {
            loader()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled caller stops instead of caching NoImage; any
            // other throwable is logged and turned into null.
            throw e
        } catch (e: Throwable) {
            Logger.error(e)
            null
        }
    }

    private suspend fun fromOldFormat(value: String): CacheValue.CachedImage? {
        return if (value.startsWith("file://")) {
            val file = value.removePrefix("file://").toPath()
            val image = readImageData(file, withMask = true)?.let {
                CacheValue.CachedImage(it, file)
            }
            if (image == null) null else image
        } else {
            val data = DataUri(value)
            val image = readImageData(data, withMask = true)?.let {
                CacheValue.CachedImage(it, null)
            }
            if (image == null) null else image
        }
    }

    private fun readImageData(dataUri: DataUri, withMask: Boolean): ImageData? {
        val (mediaType, data) = dataUri.toRawData() ?: run {
            // Only the first 100 characters are logged, because a data URI can hold an entire
            // image.
            Logger.warn("Couldn't parse image data URI ${dataUri.value.take(100)}...")
            return null
        }

        // The media type must equal the presentation string of an ImageType; the first matching
        // entry wins.
        val imageType = ImageType.entries.firstOrNull { it.mediaType.presentation() == mediaType } ?: run {
            Logger.warn("Unknown media type $mediaType for image data URI ${dataUri.value.take(100)}...")
            return null
        }
        return ImageData(data, imageType, withMask)
    }

    internal suspend fun readImageData(imagePath: Path, withMask: Boolean): ImageData? {
        if (imagePath.isRelative) {
            Logger.warn("Can't use relative path $imagePath to read image")
            return null
        }
        // The type is chosen from the file name alone, before any IO, and the file's content is
        // never inspected.
        val imageType = ImageType.entries.firstOrNull { it.fileExtension.matches(imagePath.name) } ?: run {
            Logger.warn("Unknown extension for image file $imagePath")
            return null
        }

        // The blocking read runs on the IO dispatcher. A missing file returns null without a
        // warning, while a read error is logged first.
        return withContext(Dispatchers.IO) {
            if (fileSystem.exists(imagePath)) {
                try {
                    val content = fileSystem.source(imagePath).buffer().use { source ->
                        source.readByteArray()
                    }
                    ImageData(content, imageType, withMask)
                } catch (e: Exception) {
                    Logger.warn(e, "Couldn't read the image at $imagePath")
                    return@withContext null
                }
            } else {
                return@withContext null
            }
        }
    }
}

/** One cached image in images.json: its bytes as a data URI, the mask flag and the file it came from. */
@Serializable
private class CachedImageJson(val data: DataUri, val withMask: Boolean = false, val path: String? = null)

/**
 * Stores each CachedImage through CachedImageJson, so the JSON shape is that class's fields and
 * its descriptor is reused as is.
 */
private object CachedImageSerializer : KSerializer<CacheValue.CachedImage> {
    override val descriptor = CachedImageJson.serializer().descriptor

    override fun serialize(encoder: Encoder, value: CacheValue.CachedImage) {
        val data = value.imageData
        encoder.encodeSerializableValue(
            CachedImageJson.serializer(),
            CachedImageJson(DataUri.from(data.type.mediaType.presentation(), data.bytes), data.withMask, value.sourcePath?.toString())
        )
    }

    override fun deserialize(decoder: Decoder): CacheValue.CachedImage {
        // When absent from the JSON, withMask falls back to false and path to null through
        // CachedImageJson's defaults.
        val json = decoder.decodeSerializableValue(CachedImageJson.serializer())
        // Throwing here on a bad data URI or an unknown media type makes readCache discard the
        // whole file, not just this one entry.
        val (mediaType, bytes) = json.data.toRawData() ?: throw SerializationException("Not a data URI")
        val type = ImageType.entries.firstOrNull { it.mediaType.presentation() == mediaType }
            ?: throw SerializationException("Unknown media type $mediaType")
        return CacheValue.CachedImage(ImageData(bytes, type, json.withMask), json.path?.toPath())
    }
}

/**
 * Shared by writeCache and readCache, so both directions of images.json use one map format keyed
 * by ImageId.
 */
private val cacheSerializer = MapSerializer(ImageId.serializer(), CachedImageSerializer)
