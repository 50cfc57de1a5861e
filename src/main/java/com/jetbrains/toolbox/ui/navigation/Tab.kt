package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n

/**
 * Translated and localised [Tab] title.
 */
val Tab.title: String
    @Composable
    @JvmName("getTitle")
    get() = with(LocalI18n.current) {
        // Mark tab names for translation extraction, then translate by enum name
        marktr("Tools")
        marktr("Projects")
        // Translates by the enum constant name, so a renamed Tab constant also needs its marktr
        // entry renamed.
        tr(name)
    }
