package com.jetbrains.toolbox.feature.academy.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A course of the catalog, as the course catalog service describes it. */
@Serializable
data class CourseData(
  val title: String,
  val text: String,
  val programmingLanguage: String? = null,
  val tags: List<String> = emptyList(),
  val isBeginnerFriendly: Boolean = false,
  val isByJetBrainsAcademy: Boolean = false,
  /** Higher comes first in the catalog. */
  val weight: Int = 0,
  val syllabus: List<SyllabusItem> = emptyList(),
  /** An issue tracker address, or an e-mail address. */
  val reportLink: String? = null,
  val licenseUrl: String,
)

/** An entry of a course's content: sections hold lessons, lessons hold tasks. */
@Serializable
sealed interface SyllabusItem {
  val name: String

  @Serializable
  @SerialName("container")
  data class SyllabusItemContainer(override val name: String, val children: List<SyllabusItem>) : SyllabusItem

  @Serializable
  @SerialName("leaf")
  data class SyllabusItemLeaf(override val name: String) : SyllabusItem
}
