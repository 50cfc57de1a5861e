/*
 * Merges every ImageProvider found by ServiceLoader into one provider, asking them in load order
 * and returning the first non-null image. A provider that throws is logged and skipped, and if
 * loading the providers fails the list stays empty, so every key then resolves to null.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import java.util.ServiceLoader
import org.tinylog.Logger

public class SpiImageProvider : ImageProvider {

    private val providers: List<ImageProvider> = try {
        ServiceLoader.load(ImageProvider::class.java, ImageProvider::class.java.classLoader).toList()
    } catch (e: Throwable) {
        Logger.error(e)
        emptyList()
    }

    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        for (provider in providers) {
            try {
                // On null, continue moves on to the next provider; only a non-null image ends the
                // loop.
                return provider.resolveImage(key, isDark) ?: continue
            } catch (e: Throwable) {
                Logger.error(e)
            }
        }
        return null
    }
}
