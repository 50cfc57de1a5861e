package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import org.jetbrains.crystal.decorations.ItemIndication

/** How a list item under the remote-development theme shows hover, press and focus: crystal's item highlight. */
val gatewayListItemIndication: Indication = ItemIndication()
