package com.jetbrains.toolbox.api.core.ui.icons

/** An SVG image given by a plugin. A masked icon is drawn in the text colour. */
class SvgIcon(val data: ByteArray, val type: IconType = IconType.Default) {
    enum class IconType { Default, Masked }
}
