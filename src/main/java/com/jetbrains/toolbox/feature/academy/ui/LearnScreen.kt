package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable

/** The Learn tab: the course catalog. */
@Composable
fun LearnScreen() {
    CourseCatalogScreen()
}
