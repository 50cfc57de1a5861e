/*
 * Fallback renderer that accepts a value of any type and fills the view section with a top-aligned
 * column. The column shows the value's runtime class name, then the value's string form, then a
 * Back link that returns through the navigator. Spacers of one and two units separate the three
 * rows.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewFillSection
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.VSpacer

class UnresolvedViewRenderer : UiRenderer<Any> {

    @Composable
    override fun render(data: Any) {
        // The navigator is read from composition locals here, so the Back click handler uses the
        // navigator present when this screen rendered.
        val ctx = LocalNavigator.current
        ViewFillSection {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This uses the JVM class name of the runtime value, not the declared type Any.
                Text("No renderer defined for ${data::class.java.name}")
                VSpacer(getUnit(1))
                SecondaryText("Value: $data")
                VSpacer(getUnit(2))
                Link("Back", onClick = {
                    ctx.back()
                })
            }
        }
    }
}
