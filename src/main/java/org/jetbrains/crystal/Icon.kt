package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.getUiImage

import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Used as containerSize with the default icon size, this differs from defaultIconSize, so Icon
 * centres the image in a Box.
 */
val defaultIconContainerSize = 3.getUnit()

val largeIconContainerSize = 4.getUnit()

val defaultIconSize = 2.getUnit()

/**
 * An icon composable that displays the image for an [ImageKey] with optional container, tinting, and sizing.
 *
 * ## Container Behavior
 * When [containerModifier] is set, or [containerSize] is specified and differs from [size], the icon is
 * centered in a Box of [containerSize] with [containerModifier] applied to it.
 * [modifier] is always applied to the icon itself.
 *
 * ## Tinting Rules
 * - [tint] is applied only when the resolved image allows tinting
 * - Otherwise the image keeps its original colors
 * - Default tint: `CrystalPalette.General.primaryIcon`
 *
 * @param key The image key (see [ImageKey])
 * @param contentDescription Optional description for accessibility tools
 * @param size The icon size (default: 2.getUnit())
 * @param modifier Modifier applied to the icon
 * @param tint The tint color, used only when the image allows tinting
 * @param containerSize Optional container size; when it differs from [size], icon is centered in a Box of this size
 * @param containerModifier Modifier applied to the container; when set, the icon is wrapped in a Box
 */
@Composable
fun Icon(
    key: ImageKey,
    contentDescription: String? = null,
    size: Dp = defaultIconSize,
    modifier: Modifier = Modifier,
    tint: Color = CrystalPalette.General.primaryIcon.current,
    containerSize: Dp = Dp.Unspecified,
    containerModifier: Modifier = Modifier,
) {
    Icon(
        image = key.getUiImage(),
        contentDescription = contentDescription,
        size = size,
        modifier = modifier,
        tint = tint,
        containerSize = containerSize,
        containerModifier = containerModifier
    )
}

/**
 * An icon composable for [UiImage] that displays the resolved image with optional container, tinting, and sizing.
 *
 * ## Container Behavior
 * When [containerModifier] is set, or [containerSize] is specified and differs from [size], the icon is
 * centered in a Box of [containerSize] with [containerModifier] applied to it.
 * [modifier] is always applied to the icon itself.
 *
 * ## Tinting Rules
 * - [tint] is applied only when the resolved image allows tinting
 * - Otherwise the image keeps its original colors
 * - Default tint: `CrystalPalette.General.primaryIcon`
 *
 * @param image The UiImage instance (see [UiImage])
 * @param contentDescription Optional description for accessibility tools
 * @param size The icon size (default: 2.getUnit())
 * @param modifier Modifier applied to the icon
 * @param tint The tint color, used only when the image allows tinting
 * @param containerSize Optional container size; when it differs from [size], icon is centered in a Box of this size
 * @param containerModifier Modifier applied to the container; when set, the icon is wrapped in a Box
 */
@Composable
fun Icon(
    image: UiImage,
    contentDescription: String? = null,
    size: Dp = defaultIconSize,
    modifier: Modifier = Modifier,
    tint: Color = CrystalPalette.General.primaryIcon.current,
    containerSize: Dp = Dp.Unspecified,
    containerModifier: Modifier = Modifier
) {
    // Any containerModifier other than the bare Modifier forces the Box, even when containerSize
    // is unspecified or equal to size.
    if (containerModifier != Modifier || (containerSize != Dp.Unspecified && containerSize != size)) {
        // The container size comes first, so size modifiers inside containerModifier cannot
        // override containerSize.
        Box(modifier = Modifier.size(containerSize).then(containerModifier), contentAlignment = Alignment.Center) {
            UiImageIcon(image, contentDescription, size, modifier, tint)
        }
    } else {
        // Without a container, no extra layout node is added and modifier is the only outer
        // modifier.
        UiImageIcon(image, contentDescription, size, modifier, tint)
    }
}

/**
 * Internal helper that renders a resolved icon with consistent painter creation and tinting.
 *
 * It resolves the image, chooses a tint based on the image capabilities, and sizes the icon.
 *
 * @param image source image descriptor
 * @param contentDescription accessibility description
 * @param size icon size
 * @param modifier modifier applied to the icon (after size)
 * @param tint tint applied only when allowed by the image
 */
@Composable
private fun UiImageIcon(
    image: UiImage,
    contentDescription: String?,
    size: Dp,
    modifier: Modifier,
    tint: Color
) {
    val imageData = image.resolveImage()
    val painter = imageData.painter()
    // Color.Unspecified makes the material Icon draw without a color filter, so untintable images
    // keep their own colors whatever tint is passed.
    val actualTint = if (imageData.allowTint) tint else Color.Unspecified

    androidx.compose.material.Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = Modifier.size(size).then(modifier),
        tint = actualTint
    )
}

/**
 * Icon whose tint animates between [tint] and [hoverTint] while hovered.
 * [modifier] is applied to the hover container of [size], [imageModifier] to the icon of [imageSize].
 */
@Composable
fun HoverableIcon(
    key: ImageKey,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    size: Dp = Dp.Unspecified,
    imageSize: Dp = defaultIconSize,
    contentDescription: String? = null,
    tint: ThemeColor = CrystalPalette.General.secondaryIcon,
    hoverTint: ThemeColor = CrystalPalette.General.primaryIcon,
) {
    // Hover state survives recomposition but resets to false when the icon leaves the composition.
    var isHovered by remember { mutableStateOf(false) }
    // Switching the target while an animation runs redirects it from the current color instead of
    // jumping.
    val colorWithAnimation = animateColorAsState(if (isHovered) hoverTint.current else tint.current, fastTween())

    // containerModifier always carries the hover handler, so this icon is always wrapped in a Box,
    // even when size is left unspecified.
    Icon(
        key = key,
        contentDescription = contentDescription,
        size = imageSize,
        modifier = imageModifier,
        tint = colorWithAnimation.value,
        containerSize = size,
        containerModifier = Modifier.hoverable(onEnter = { isHovered = true }, onExit = { isHovered = false }).then(modifier),
    )
}
