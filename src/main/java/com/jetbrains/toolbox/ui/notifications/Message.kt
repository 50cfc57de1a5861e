/*
 * Draws notification message cards for Compose Desktop: a box shaped by islandShape, with an
 * optional border, a background picked by MessageBackground, and a row that holds an optional icon
 * and then the caller's content. Top-level values give the shared default accent colors, paddings
 * and spacing. The ImageKey overload of Message builds a MessageIcon and passes it, with
 * DefaultFill, to the slot-based Message, which does the actual drawing.
 */
package com.jetbrains.toolbox.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toSkiaRect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter

/**
 * Accent colors for the info, error and warning kinds of message.
 */
public val defaultInfoMessageAccent: ThemeColor = CrystalPalette.Blues.primaryAccent
public val defaultErrorMessageAccent: ThemeColor = CrystalPalette.Statuses.red
public val defaultWarningMessageAccent: ThemeColor = CrystalPalette.Statuses.yellow

/**
 * Used as the default inner padding by both Message overloads.
 */
public val defaultMessagePaddings: PaddingValues = PaddingValues(
    horizontal = getUnit(1.5),
    vertical = getUnit(1.75)
)

public val messageTextVerticalInterval: Dp = getUnit(1)

public val actionsHorizontalInterval: Dp = getUnit(1.75)
public val actionsVerticalInterval: Dp = getUnit(0.75)

@Composable
public fun MessageIcon(
    key: ImageKey,
    tint: Color,
    modifier: Modifier = Modifier,
    imageSize: Dp = getUnit(2),
) {
    Icon(
        key = key,
        size = imageSize,
        tint = tint,
        modifier = modifier,
    )
}

@Composable
public fun Message(
    icon: (@Composable RowScope.() -> Unit)?,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = defaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    backgroundKind: MessageBackground = MessageBackground.DefaultFill,
    contentColor: Color = LocalContentColor.current,
    content: @Composable RowScope.() -> Unit,
) {
    val backgroundModifier = when (backgroundKind) {
        is MessageBackground.Blur -> {
            // The same radius is used on both axes, and CLAMP repeats the edge pixels, so the blur
            // does not fade to transparent at the island's edges.
            val blurRadius = 24f
            val filter = ImageFilter.makeBlur(blurRadius, blurRadius, FilterTileMode.CLAMP)
            val backgroundColor = backgroundKind.mixedColor()

            // Clipping comes first, so the blurred backdrop, the tint and the content all stay
            // inside islandShape.
            Modifier
                .clip(islandShape)
                .drawWithContent {
                    // Blurs whatever has already been drawn behind the island area
                    drawIntoCanvas { canvas ->
                        canvas.nativeCanvas.saveLayer(
                            org.jetbrains.skia.Canvas.SaveLayerRec(
                                size.toRect().toSkiaRect(),
                                Paint().skiaPaint.apply {
                                    // The blur is set on the layer's paint, so it is applied when
                                    // the layer is composited.
                                    imageFilter = filter
                                },
                                null,
                                null,
                                org.jetbrains.skia.Canvas.SaveLayerFlags(
                                    org.jetbrains.skia.Canvas.SaveLayerFlagsSet.InitWithPrevious
                                )
                            )
                        )

                        // With InitWithPrevious, the layer starts as a copy of what is already
                        // drawn; restoring it right away, with nothing drawn into it, writes that
                        // backdrop back through the blur filter.
                        canvas.nativeCanvas.restore()
                    }

                    // The tint from mixedColor is drawn over the blurred backdrop and before the
                    // content.
                    drawRect(backgroundColor, size = size)

                    // The content is drawn last, so it is not blurred.
                    drawContent()
                }
        }

        // Both fill kinds take one path: a plain color from colorProvider in islandShape, with no
        // blur.
        MessageBackground.DefaultFill, is MessageBackground.Fill -> {
            Modifier.background(backgroundKind.colorProvider(), islandShape)
        }
    }

    // The order matters: the border appears only when a color is given, and both border and
    // background come before padding, so they cover the whole padded area.
    Box(
        modifier = modifier.then(if (borderColor == Color.Unspecified) Modifier else Modifier.border(1.dp, borderColor, islandShape))
            .then(backgroundModifier)
            .padding(paddingValues)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The icon and the content read this color through LocalContentColor.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            SpacedRow(getUnit(1)) {
                if (icon != null) {
                    // Keeps the icon on the text baseline of the content next to it.
                    alignedByBaseline {
                        icon()
                    }
                }

                content()
            }
        }
    }
}

@Composable
public fun Message(
    icon: ImageKey,
    iconTint: Color,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = defaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit,
) {
    // An ImageKey icon always gets the default fill background.
    Message(
        icon = { MessageIcon(icon, iconTint) },
        modifier = modifier,
        paddingValues = paddingValues,
        borderColor = borderColor,
        backgroundKind = MessageBackground.DefaultFill,
        content = content,
    )
}
