/*
 * Renders three states of a migration as small Compose views: a loader with a "Migrating…" label,
 * a muted "Migrated" label, and an error label. The error label pairs an icon with a dashed
 * underline and a tooltip that carries the failure text. All visible strings are translated
 * through the current LocalI18n. The functions share no state and can be called independently.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.TooltipArea
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Clear

internal object MigrationStatus {

    @Composable
    fun Processing() {
        val i18n = LocalI18n.current

        Loader {
            Text(i18n.tr("Migrating…"))
        }
    }

    @Composable
    fun Success() {
        val i18n = LocalI18n.current

        // Providing the secondary color through LocalContentColor lets Text pick it up without an
        // explicit color argument.
        CompositionLocalProvider(LocalContentColor provides SECONDARY_TEXT_COLOR.current) {
            Text(i18n.tr("Migrated"))
        }
    }

    @Composable
    fun Failure(text: String) {
        val i18n = LocalI18n.current

        // The tooltip shows the caller's raw failure text, while the visible label stays a fixed
        // translated phrase.
        TooltipArea(text = text) {
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.error) {
                // Read back after providing it, this is the theme's error color, and it keys the
                // remembered draw lambda.
                val color = LocalContentColor.current
                // Dashed underline drawn below the row, recreated only when the color changes
                val drawDashedUnderline = remember<DrawScope.() -> Unit>(color) {
                    {
                        // The line sits 3 density-scaled pixels below the row's bottom edge; at
                        // density 2 with a 20 px tall row, y is 26.
                        val y = size.height + 3f * density
                        // Dash length, gap and stroke width are all 1 dp, giving evenly spaced
                        // square dots.
                        val dash = 1f * density
                        drawLine(
                            color = color,
                            start = Offset(x = 3f * density, y = y),
                            end = Offset(x = size.width, y = y),
                            strokeWidth = dash,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash), 0f),
                        )
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(0.5.unit),
                    modifier = Modifier.drawBehind(drawDashedUnderline)
                ) {
                    // The content description is null because the adjacent text states the error,
                    // and the default tint follows the error content color.
                    androidx.compose.material.Icon(
                        Icon.Clear,
                        null,
                        Modifier.size(2.unit)
                    )
                    Text(i18n.tr("Migration error"))
                }
            }
        }
    }
}
