package com.jetbrains.toolbox.tools.model.licensing

import kotlinx.datetime.Instant

/** An active licence is valid until the end of its term. */
fun LicenseInfo.validAt(at: Instant): Boolean = active && at < validUntil
