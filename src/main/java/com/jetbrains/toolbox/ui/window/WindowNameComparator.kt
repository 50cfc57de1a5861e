package com.jetbrains.toolbox.ui.window

import java.util.Comparator

// Comparator for sorting windows by their id name
class WindowNameComparator<T : WindowEntity> : Comparator<WindowEntity> {

    override fun compare(a: WindowEntity, b: WindowEntity): Int {
        // compareValues orders a null name before any non-null name.
        return compareValues(a.id.name, b.id.name)
    }

}
