package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues

// The item paddings (Item.kt) under the lower-case names some callers read them by.
val defaultItemContentPadding: PaddingValues get() = DefaultItemContentPadding
val defaultGatewayItemContentPadding: PaddingValues get() = DefaultGatewayItemContentPadding
val defaultGatewayMiddleItemContentPadding: PaddingValues get() = DefaultGatewayMiddleItemContentPadding
