/*
 * Renders a titled island panel whose whole body is one circular progress indicator, centered.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.CircularProgressIndication
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle

@Composable
fun LoadingContentsView(viewTitle: ViewTitle) {
    IslandView(viewTitle, modifier = null, false) {
        // The box fills the island so that center alignment puts the indicator in the middle of
        // the panel rather than at its top-left corner.
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            CircularProgressIndication(modifier = Modifier.align(Alignment.Center))
        }
    }
}
