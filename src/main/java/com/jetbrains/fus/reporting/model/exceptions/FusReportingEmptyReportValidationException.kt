package com.jetbrains.fus.reporting.model.exceptions

/** A report must carry at least one record. */
class FusReportingEmptyReportValidationException : IllegalArgumentException("A statistics report has no records")
