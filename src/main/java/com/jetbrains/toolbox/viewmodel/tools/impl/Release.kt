package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.datetime.LocalDateTime

/**
 * An installed release of a tool, and [previousRelease]: the pending update that is shown with it,
 * if any.
 */
data class Release(
    val versionName: String,
    val buildNumber: BuildNumber,
    val releaseDate: LocalDateTime?,
    val previousRelease: Release?,
) {
    /** The version as the row shows it: with the build number when the settings ask for it. */
    fun getFormattedVersion(showInstalledBuild: Boolean): String =
        if (showInstalledBuild) "$versionName ($buildNumber)" else versionName

    /** The version tooltip: one line per release, this one first. */
    fun getFormattedBuild(tooltipText: (Release) -> String): String =
        listOfNotNull(this, previousRelease).joinToString("\n", transform = tooltipText)
}

/** How a release reads in the version tooltip: its version and build, and its date when known. */
fun I18n.tooltipTextFunction(): (Release) -> String = { release ->
    val date = release.releaseDate
    if (date == null) {
        tr("{{version}} build {{build}}", "version" to release.versionName, "build" to release.buildNumber.toString())
    } else {
        tr("{{version}} build {{build}}, released {{date}}", "version" to release.versionName, "build" to release.buildNumber.toString(), "date" to trd(date))
    }
}
