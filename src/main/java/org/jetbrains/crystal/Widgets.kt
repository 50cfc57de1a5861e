/*
 * Provides thin composables for images, icon buttons and check boxes, built on image keys and the
 * theme palette. An image key is first turned into a UiImage, which is resolved to a painter when
 * it is drawn. The icon button and the check box wrap a clickable around their content and leave
 * all state to the caller.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The image behind [key], in its own colors unless [colorFilter] is given.
 */
@Composable
fun Image(
    key: ImageKey,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // Converts the key to a UiImage and delegates to the overload below, so both entry points draw
    // the same way.
    Image(key.uiImage, contentDescription, modifier, alignment, contentScale, alpha, colorFilter)
}

/**
 * A resolved [image], drawn by its painter.
 */
@Composable
fun Image(
    image: UiImage,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // The image is resolved on every composition, and its painter does the drawing. The other
    // arguments pass through unchanged to the foundation Image.
    androidx.compose.foundation.Image(
        painter = image.resolveImage().painter(),
        contentDescription = contentDescription,
        modifier = modifier,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
    )
}

/**
 * A clickable [icon] with a hover indication around it.
 */
@Composable
fun IconButton(
    icon: ImageKey,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: Dp = defaultIconContainerSize,
    iconSize: Dp = defaultIconSize,
    tint: Color = CrystalPalette.General.primaryIcon.current,
    contentDescription: String? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = rememberDefaultIndication(),
) {
    // A disabled button keeps its full layout size but is drawn at half opacity, and clickable
    // gets enabled so it ignores clicks. size sets the hit area, while iconSize sets the icon
    // drawn centred inside it.
    Box(
        modifier
            .size(size)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled, interactionSource, indication, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, iconSize, tint = tint)
    }
}

/**
 * A check box with an optional [label] and context help beside it.
 */
@Composable
fun Checkbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
    contextHelpText: (@Composable () -> Unit)? = null,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // This calls the material check box, picked by its colors argument. The box and the label
        // report changes through the same callback.
        Checkbox(checked, onCheckedChange, enabled = enabled, colors = CheckboxDefaults.colors())
        // Clicking the label also toggles, passing the negation of the current checked value, and
        // like the box it ignores clicks when disabled.
        label?.let { Text(it, Modifier.clickable(enabled) { onCheckedChange(!checked) }) }
        contextHelpText?.invoke()
    }
}
