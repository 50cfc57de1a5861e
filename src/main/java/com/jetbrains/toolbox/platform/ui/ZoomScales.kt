/*
 * Steps a zoom factor up or down through a fixed ascending list of scales, returning null beyond
 * either end.
 */
package com.jetbrains.toolbox.platform.ui

object ZoomScales {
    val availableScales = listOf(0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.25f, 1.5f, 1.75f, 2.0f)
    val defaultScale = 1.0f

    fun nextScale(currentScale: Float): Float? {
        val idx = availableScales.indexOf(currentScale)

        // An unlisted value snaps to its neighbour, so 1.2f gives next 1.25f and previous 1.1f.
        return if (idx < 0) {
            availableScales.firstOrNull { it > currentScale }
        } else {
            availableScales.getOrNull(idx + 1)
        }
    }

    fun previousScale(currentScale: Float): Float? {
        val idx = availableScales.indexOf(currentScale)

        return if (idx < 0) {
            availableScales.lastOrNull { it < currentScale }
        } else {
            availableScales.getOrNull(idx - 1)
        }
    }
}
