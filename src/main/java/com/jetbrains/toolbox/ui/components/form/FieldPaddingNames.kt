package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.PaddingValues

// Some callers read defaultFieldPaddings through its getter's name, others through a capitalised name.
fun getDefaultFieldPaddings(): PaddingValues = defaultFieldPaddings

val DefaultFieldPaddings: PaddingValues
    @JvmName("getCapitalisedDefaultFieldPaddings") get() = defaultFieldPaddings
