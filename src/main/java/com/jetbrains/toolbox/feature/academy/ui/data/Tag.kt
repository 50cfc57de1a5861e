package com.jetbrains.toolbox.feature.academy.ui.data

/** A catalog filter tag; [value] is matched exactly against a course's tags. */
interface Tag {
  val value: String
}
