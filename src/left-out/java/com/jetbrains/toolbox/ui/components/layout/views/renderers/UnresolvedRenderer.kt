/*
 * Shows a fallback screen for a value that has no dedicated renderer. It names the value's runtime
 * class, prints the value's string form and offers a Back link that steps the navigator back. The
 * content is a full-size column aligned top-start, inside ViewFillSection.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewFillSection
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.V

class UnresolvedRenderer : UiRenderer<Any> {

    @Composable
    override fun render(data: Any) {
        // The navigator is read here, during composition, because a composition local cannot be
        // read inside the non-composable click lambda below.
        val navigator = LocalNavigator.current
        ViewFillSection {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // javaClass.name gives the fully qualified runtime class, so a subclass shows its
                // own name and not the declared type.
                Text("No renderer defined for ${data.javaClass.name}")
                V.Spacer(getUnit(1))
                // Uses the value's own toString(), so how much this reveals depends on that
                // implementation.
                SecondaryText("Value: $data")
                V.Spacer(getUnit(2))
                Link("Back") {
                    navigator.back()
                }
            }
        }
    }
}
