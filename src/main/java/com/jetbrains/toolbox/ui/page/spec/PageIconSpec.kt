/*
 * A page icon is either an image with a PageIconSize or caller-supplied composable content; the
 * sealed type allows exhaustive when.
 */
package com.jetbrains.toolbox.ui.page.spec

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.ui.page.models.PageIconSize

public sealed interface PageIconSpec {
    public data class Image(val image: UiImage, val size: PageIconSize) : PageIconSpec
    public data class Custom(val content: @Composable () -> Unit) : PageIconSpec
}
