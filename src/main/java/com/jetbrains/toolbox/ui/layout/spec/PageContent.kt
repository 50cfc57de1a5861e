package com.jetbrains.toolbox.ui.layout.spec

/**
 * Marker interface for page content.
 */
interface PageContent
