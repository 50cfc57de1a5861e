/*
 * Keeps one durable record of the widget's UI state: selected section, scroll offset and whether
 * onboarding was dismissed. The record is keyed by the unique stateKey "widget" and tagged with
 * the toolbox storage key. Callers get it through ensure, which returns the existing record or
 * creates one, then read its properties or write through a ChangeScope. Hiding and showing
 * sections hands visibility and ordering to WidgetSectionStateEntity, then updates the selection
 * here.
 */
package com.jetbrains.toolbox.ui.widget.state

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.ui.rhizome.serialization.DpSerializer
import com.jetbrains.toolbox.ui.widget.model.SectionId
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

data class WidgetStateEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<WidgetStateEntity>(
    WidgetStateEntity::class,
    ::WidgetStateEntity,
  ) {
    /**
     * The unique index lets find resolve the single record by its fixed "widget" key.
     */
    private val stateKeyAttr: Required<String> =
      requiredValue("stateKey", String.serializer(), Indexing.UNIQUE)

    private val selectedSectionIdAttr: Optional<SectionId> =
      optionalValue("selectedSectionId", SectionId.serializer())

    // Unset values fall back to 0.dp.
    private val scrollPositionDpAttr: Optional<Dp> =
      optionalValue("scrollPositionDp", DpSerializer, default = { 0.dp })

    private val onboardingDismissedAttr: Optional<Boolean> =
      optionalValue("onboardingDismissed", Boolean.serializer())

    /**
     * Does not look for an existing record first; ensure does that lookup so the unique key is not
     * set twice.
     */
    fun create(scope: ChangeScope): WidgetStateEntity = with(scope) {
      new {
        it.set(stateKeyAttr, "widget")
        it.set(Durable.storageKeyAttr, toolboxStorageKey)
      }
    }

    fun find(): WidgetStateEntity? = stateKeyAttr.entity("widget")

    /**
     * Needs a ChangeScope even when the record already exists, because the fallback path creates
     * it.
     */
    fun ensure(scope: ChangeScope): WidgetStateEntity = find() ?: create(scope)
  }

  val selectedSectionId: SectionId? by selectedSectionIdAttr

  private val scrollPositionDpRaw: Dp? by scrollPositionDpAttr
  val scrollPositionDp: Dp
    get() = scrollPositionDpRaw ?: 0.dp

  private val onboardingDismissedRaw: Boolean? by onboardingDismissedAttr
  val onboardingDismissed: Boolean
    get() = onboardingDismissedRaw ?: false

  fun saveScrollPosition(scope: ChangeScope, dp: Dp) {
    scope.set(this, scrollPositionDpAttr, dp)
  }

  fun dismissOnboarding(scope: ChangeScope) {
    // Writes only on the first dismissal, so repeat calls leave the store unchanged.
    if (!onboardingDismissed) scope.set(this, onboardingDismissedAttr, true)
  }

  fun selectSection(scope: ChangeScope, id: SectionId?) {
    scope.set(this, selectedSectionIdAttr, id)
  }

  /**
   * Hide [id]. If it was the selected section, select the first remaining
   * visible section, or null if none remain.
   */
  fun hideSection(scope: ChangeScope, id: SectionId) {
    val ss = WidgetSectionStateEntity.find(id) ?: return
    with(scope) { ss.hide() }
    if (selectedSectionId == id) {
      // This query runs after ss.hide(), so it uses the updated visibility; a null result clears
      // the selection.
      val next = WidgetSectionStateEntity.orderedVisible().firstOrNull()
      scope.set(this, selectedSectionIdAttr, next?.sectionId)
    }
  }

  /**
   * Reveal [id]. Shows it, freezes its autoPromote flag, moves it past the
   * highest visible position and selects it.
   */
  fun showSection(scope: ChangeScope, id: SectionId) {
    val ss = WidgetSectionStateEntity.find(id) ?: return
    with(scope) {
      ss.show()
      ss.freezeAutoPromote()
    }
    // With visible positions 0, 1 and 3, topPos is 3 and the section moves to 4; with no visible
    // sections, -1 gives position 0.
    val topPos = WidgetSectionStateEntity.orderedVisible().maxOfOrNull { it.visiblePosition } ?: -1
    with(scope) { ss.reorder(topPos + 1) }
    scope.set(this, selectedSectionIdAttr, id)
  }

  /**
   * This and hiddenRegistered only delegate to WidgetSectionStateEntity and read no state of this
   * record.
   */
  fun orderedVisibleRegistered(): List<WidgetSectionStateEntity> = WidgetSectionStateEntity.orderedVisibleRegistered()

  fun hiddenRegistered(): List<WidgetSectionStateEntity> = WidgetSectionStateEntity.hiddenRegistered()
}
