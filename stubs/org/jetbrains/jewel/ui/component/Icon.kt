// Stand-in for the Icon component of the IDE-style Compose component library (not served by any registry).
// It ships no icon set: a chevron key is drawn as a solid triangle pointing its way, in the current content color.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import org.jetbrains.jewel.ui.icons.IconKey

@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier = Modifier) {
    val color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
    val up = key.name.endsWith("Up")
    val described = if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription }
    Canvas(described) {
        val (tip, base) = if (up) 0.3f to 0.7f else 0.7f to 0.3f
        val triangle = Path().apply {
            moveTo(size.width * 0.2f, size.height * base)
            lineTo(size.width * 0.5f, size.height * tip)
            lineTo(size.width * 0.8f, size.height * base)
            close()
        }
        drawPath(triangle, color)
    }
}
