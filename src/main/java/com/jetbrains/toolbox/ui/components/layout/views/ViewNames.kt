package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.PaddingValues

// View paddings under the lower-case names (and getter name) some callers read them by.
val defaultViewContentPaddings: PaddingValues get() = DefaultViewContentPaddings
@JvmName("defaultViewContentPaddingsValue") fun getDefaultViewContentPaddings(): PaddingValues = DefaultViewContentPaddings
val viewFillSectionPadding: PaddingValues get() = ViewFillSectionPadding
