package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ImageResolverTest {
    @Test
    fun `image keys resolve to the program's image files, icons tintable and logos not`() {
        val resolver = ImageResolver(ThemeData(dark = false))
        val icon = resolver.resolveImage(GenericImageKeys.warning)
        assertTrue(icon is SourceImage.PainterSourceImage && icon.allowTint)
        val fileType = resolver.resolveImage(FileTypeImageKeys.css)
        assertTrue(fileType is SourceImage.PainterSourceImage)
        assertFalse(fileType.allowTint)
        assertSame(SourceImage.Blank, resolver.resolveImage(ImageKey("generic/no-such-image")))
    }
}
