package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/** How serious an [Alert] is; each kind has its own colours. */
enum class AlertType(val iconColor: ThemeColor, val backgroundColor: ThemeColor) {
    Warning(CrystalPalette.Statuses.yellowText, CrystalPalette.Statuses.yellowSubtleBackground),
}

/** A box on a tinted background that tells the user about a state: an [icon], a bold [title] and a [description]. */
@Composable
fun Alert(
    title: String,
    description: String,
    icon: ImageKey,
    type: AlertType,
    modifier: Modifier = Modifier,
) {
    Row(modifier.background(type.backgroundColor.current, islandShape).padding(1.unit)) {
        Icon(icon, tint = type.iconColor.current)
        HSpacer(1.unit)
        Column {
            Text(title, style = MaterialTheme.typography.body2.copy(fontWeight = FontWeight.Bold))
            Text(description, style = MaterialTheme.typography.body2)
        }
    }
}
