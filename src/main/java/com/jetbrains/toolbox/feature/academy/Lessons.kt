package com.jetbrains.toolbox.feature.academy

import com.jetbrains.toolbox.feature.academy.entity.SyllabusItem

/** The lessons of a course's content: the entries of its sections, and the entries that stand outside any section. */
fun List<SyllabusItem>.countLessons(): Int =
  sumOf { if (it is SyllabusItem.SyllabusItemContainer) it.children.size else 1 }
