package com.jetbrains.toolbox.ui.components

// Values of this package under the lower-case names some callers read them by.
val localBackground get() = LocalBackground
val iconButtonCornerRadius get() = IconButtonCornerRadius
val loremIpsumSentences get() = LoremIpsumSentences
