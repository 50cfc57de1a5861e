/*
 * Resolves every key from the generic, file-type and brand key sets under both a light and a dark
 * theme, and checks that each key yields a painter image. Tinting must be allowed exactly for ids
 * that start with generic/, so file-type and brand images keep their own colours. An unknown key
 * is expected to give the shared Blank image, not a failure.
 */
package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import com.jetbrains.toolbox.platform.fileType.images.allKeys as fileTypeKeys
import com.jetbrains.toolbox.platform.images.allKeys as genericKeys
import com.jetbrains.toolbox.platform.images.internal.allKeys as brandKeys

class ImageResolverTest {
    @Test
    fun `every image key the UI uses resolves to a shipped image, icons tintable and logos not`() {
        // Both themes are checked, since a key could resolve in one theme and be missing in the
        // other.
        for (dark in listOf(false, true)) {
            val resolver = ImageResolver(ThemeData(dark = dark))
            val keys = GenericImageKeys.genericKeys() + FileTypeImageKeys.fileTypeKeys() +
                JetBrainsImageKeys.brandKeys() + ThirdPartyImageKeys.brandKeys()
            for (key in keys) {
                val image = resolver.resolveImage(key)
                // The message names the key and theme, so a failure shows which image is missing.
                assertTrue(image is SourceImage.PainterSourceImage, "no image for ${key.id} (dark=$dark)")
                assertEquals(key.id.startsWith("generic/"), image.allowTint, key.id)
            }
            // Blank is compared by identity, so the resolver must return that one shared instance.
            assertSame(SourceImage.Blank, resolver.resolveImage(ImageKey("generic/no-such-image")))
        }
    }
}
