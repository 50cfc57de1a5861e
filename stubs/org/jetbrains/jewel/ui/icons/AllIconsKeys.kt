// Stand-in for the icon keys of the IDE-style Compose component library (not served by any registry):
// only the keys the program names. Each key names the shape the stand-in Icon draws.
package org.jetbrains.jewel.ui.icons

/** Names one icon. */
class IconKey(val name: String)

object AllIconsKeys {
    object General {
        val ChevronUp = IconKey("general/chevronUp")
        val ChevronDown = IconKey("general/chevronDown")
    }
}
