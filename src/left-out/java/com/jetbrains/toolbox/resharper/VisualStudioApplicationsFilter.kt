/*
 * Application filter that rejects every Visual Studio application type and accepts all others.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.ApplicationFilter
import com.jetbrains.toolbox.feed.ApplicationType

class VisualStudioApplicationsFilter : ApplicationFilter() {
    override fun accept(applicationType: ApplicationType): Boolean =
        !LegacyVisualStudioHelper.isVisualStudioApplicationType(applicationType)
}
