/*
 * Width and height pair; a negative value throws IllegalArgumentException when the object is
 * built.
 */
package com.jetbrains.toolbox.desktop

data class Size(val width: Int, val height: Int) {
    init {
        require(width >= 0 && height >= 0) { "Size dimensions cannot be negative" }
    }
}
