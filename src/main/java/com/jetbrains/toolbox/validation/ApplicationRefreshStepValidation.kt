package com.jetbrains.toolbox.validation

import com.jetbrains.toolbox.ApplicationsRefreshStep
import org.tinylog.kotlin.Logger

fun List<ApplicationsRefreshStep>.validatedAndSorted(): List<ApplicationsRefreshStep> {
  // Sorts the steps and reports refresh step ids that occur more than once
  val sorted = this.sorted()

  val groupedById = sorted.groupBy { step -> step.refreshStepId.id }
  val duplicatedIds = groupedById.filterValues { stepList -> stepList.size > 1 }.keys
  if (duplicatedIds.isNotEmpty()) {
    // Duplicates are only logged, never removed, so the returned list still holds every step.
    Logger.warn("Duplicated refresh step ids: $duplicatedIds")
  }

  return sorted
}
