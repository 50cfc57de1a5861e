package com.jetbrains.toolbox.feature.academy.ui.data

import com.jetbrains.toolbox.feature.academy.entity.CourseEntity

/**
 * As built by collectCatalogScreenData, courses already match catalogFilter, highest weight first.
 */
data class CatalogScreenData(
  val courses: List<CourseEntity>,
  val catalogFilter: CatalogFilter,
)
