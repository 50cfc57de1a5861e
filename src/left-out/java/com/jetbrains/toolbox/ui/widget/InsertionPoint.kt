/*
 * Pairs a drop-from index with a target position, compared by value.
 */
package com.jetbrains.toolbox.ui.widget

internal data class InsertionPoint(val dropFromIndex: Int, val position: Int)
