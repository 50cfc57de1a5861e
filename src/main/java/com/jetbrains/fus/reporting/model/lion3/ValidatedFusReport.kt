/*
 * Holds one usage report: product, device, recorder name defaulting to "FUS", an optional internal
 * flag and its records.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingEmptyReportValidationException
import kotlinx.serialization.Serializable

@Serializable(ValidatedFusReportSerializer::class)
data class ValidatedFusReport(
    val product: String,
    val device: String,
    val recorder: String = "FUS",
    val internal: Boolean?,
    val records: List<ValidatedFusRecord>,
) {
    /**
     * Runs on every construction, including decoding, so a report with no records can never exist.
     */
    init {
        if (!records.any()) {
            throw FusReportingEmptyReportValidationException()
        }
    }
}
