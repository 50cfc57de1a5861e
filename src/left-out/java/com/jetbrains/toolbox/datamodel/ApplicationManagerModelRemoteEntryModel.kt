/*
 * Maps quality and product overview records into model objects, resolving each text field through
 * l10nMaybe from its plain and translated forms.
 */
@file:UseSerializers(FreshnessPeriod.Companion.FreshnessDateSerializer::class)

package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.l10nMaybe
import kotlinx.serialization.UseSerializers

fun ApplicationQuality.toModel(
): ApplicationManagerModelApplicationQuality = ApplicationManagerModelApplicationQuality(l10nMaybe(this.description, this.descriptionTranslated), l10nMaybe(this.name, this.nameTranslated), this.order)

/**
 * Each additional link keeps its type, and its name and link text are each resolved through
 * l10nMaybe.
 */
fun ProductOverview.toModel(): ApplicationManagerModelProductOverview = ApplicationManagerModelProductOverview(l10nMaybe(this.htmlDescription, this.htmlDescriptionTranslated), additionalLinks.map { val name = l10nMaybe(it.name, it.nameTranslated); ApplicationManagerModelAdditionalLink(it.type, name, l10nMaybe(it.link, it.linkTranslated)) })
