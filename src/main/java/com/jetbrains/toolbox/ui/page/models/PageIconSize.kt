/*
 * Two size choices for page icons, paired with an image in PageIconSpec.
 */
package com.jetbrains.toolbox.ui.page.models

public enum class PageIconSize {
    Logo48,

    Icon24,
}
