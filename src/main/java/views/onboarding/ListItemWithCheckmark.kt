package views.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.layout.SpacedRow
import com.jetbrains.app.desktop.compose.unit

/**
 * An entry of a choice list: its [text], with a checkmark before it when [isChecked] (an empty
 * space of the same size otherwise, so entries line up).
 */
@Composable
fun ListItemWithCheckmark(text: String, isChecked: Boolean) {
    SpacedRow(0.5.unit, verticalAlignment = Alignment.CenterVertically) {
        if (isChecked) Icon(GenericImageKeys.checkmark, contentDescription = null) else Spacer(Modifier.size(defaultIconSize))
        Text(text)
    }
}
