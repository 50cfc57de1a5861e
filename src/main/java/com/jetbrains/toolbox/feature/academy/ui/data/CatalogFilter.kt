package com.jetbrains.toolbox.feature.academy.ui.data

/**
 * Defaults mean no filtering, so every course matches an empty filter.
 */
data class CatalogFilter(
  val isBeginnerFriendly: Boolean = false,
  val isByJetBrainsAcademy: Boolean = false,
  val tag: Tag? = null,
)
