/*
 * Holds one available tool as a serializable data class, where the "applicationType" key supplies
 * the tool id, the launch time uses ISO 8601 text, and two flags default to false when absent.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.UninstallOptions
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only freeForNonCommercialUse and deprecated have defaults, so with default kotlinx settings
 * every other property, including the nullable ones, must be present when decoding.
 */
@Serializable
data class AvailableTool(

    @SerialName("applicationType")
    @Serializable(with = ToolIdSerializer::class)
    val toolId: ToolId,
    val name: String,
    val supersedes: List<SupersededApplication>,
    val vendor: Vendor?,
    val description: String,
    val orderValue: Int,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val launched: LocalDateTime?,
    val homeUrl: String,
    val activation: Activation?,
    val languages: List<SupportedLanguage>,
    val licenseAgreement: LicenseAgreement?,
    val freeForNonCommercialUse: Boolean = false,
    val productOverview: ProductOverview?,
    val intelliJProperties: IntelliJToolProperties?,
    val uninstall: UninstallOptions?,
    val deprecated: Boolean = false,
) {
    /**
     * Declares no members here; it is reachable as AvailableTool.Factory.
     */
    object Factory
}
