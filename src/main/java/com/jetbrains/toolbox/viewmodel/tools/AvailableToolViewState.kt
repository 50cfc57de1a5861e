/*
 * Holds what the UI shows for one installable tool and ranks it against a search filter.
 * rankByMatch adds a power of two for each matched criterion, drawing on the name, the
 * description, the language list and a technologies string that is parsed lazily out of the HTML
 * description. equals and hashCode compare all twelve constructor values, including the private
 * ones, but not the derived technologies text.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.settings.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.SupportedLanguage
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.Rankable
import com.jetbrains.toolbox.viewmodel.getSupportedLanguagesPrefixes
import kotlin.math.pow

class AvailableToolViewState(
    val toolId: ToolId,
    val name: String,
    val description: String,
    val vendor: String?,
    val icon: Image?,
    val stableVersionName: String,
    val latestBuildNumber: BuildNumber,
    val freshnessPeriod: FreshnessPeriod?,
    val licenseInfo: LicenseInfo?,
    private val languages: List<SupportedLanguage>,
    private val htmlDescription: String?,
    private val bestDistribution: DistributionId
) : Rankable {
    /**
     * Picks the template by vendor: a null vendor yields the text without the "by" part.
     */
    val accessibleContent: LocalizableString
        get() {
            return if (vendor != null) trl(
                "{{toolName}} by {{vendor}}: {{description}}. Click to learn more.",
                "toolName" to name,
                "vendor" to vendor,
                "description" to description,
            ) else trl(
                "{{toolName}}: {{description}}. Click to learn more.",
                "toolName" to name,
                "description" to description
            )
        }


    override fun rankByMatch(filter: String): Int {
        // An empty filter skips all checks and returns the Default rank's score, so every tool
        // ranks the same.
        if (filter.isEmpty()) return 2f.pow(AvailableToolMatchRanks.Default.rank).toInt()
        // Each matched criterion adds 2 to the power of its rank. With hypothetical ranks of 3 for
        // Name and 1 for Description, a filter matching both scores 8 + 2 = 10, and a filter
        // matching nothing scores 0.
        var score = 0.0f

        // DataSpell and CLion/AppCode are special cases for the one-letter language names R and C.
        if ((filter.equals("R", true) && toolId == WellKnownApplications.dataSpell)
            || (filter.equals(
                "C",
                true
            ) && (toolId == WellKnownApplications.cLion || toolId == WellKnownApplications.appCode))
        )
            score += 2f.pow(AvailableToolMatchRanks.OneLetterLanguage.rank)

        if (name.valueMatches(filter)) score += 2f.pow(AvailableToolMatchRanks.Name.rank)

        if (description.valueMatches(filter)) score += 2f.pow(AvailableToolMatchRanks.Description.rank)

        // Languages and technologies share one criterion, so a match in both still adds the
        // Language value only once.
        if (languages.joinToString { it.displayName }.valueMatches(filter) || technologies.valueMatches(filter))
            score += 2f.pow(AvailableToolMatchRanks.Language.rank)

        return score.toInt()
    }

    /**
     * Computed once, on first use. Only the first prefix found in the HTML is used, and with no
     * HTML or no prefix the result is empty.
     */
    private val technologies: String by lazy {
        htmlDescription?.let { html ->
            val marker = getSupportedLanguagesPrefixes().firstOrNull { html.contains(it) } ?: return@let ""
            val technologiesSection = html.substringAfter(marker)
            return@let when {
                // For "<br>", the rest of the HTML after the first break is kept as it is, tags
                // included.
                technologiesSection.startsWith("<br>") -> technologiesSection.substringAfter("<br>")
                // For a list, "<ul><li>Java</li><li>Kotlin</li></ul>" yields "Java, Kotlin": the
                // text between the first <li> and the last </li> is split on item boundaries and
                // joined with commas. Any other start gives an empty string.
                technologiesSection.startsWith("<ul>") -> technologiesSection
                    .substringAfter("<li>")
                    .substringBeforeLast("</li>")
                    .split("</li><li>")
                    .joinToString()

                else -> ""
            }
        } ?: ""
    }

    override fun toString(): String {
        return "AvailableToolViewState(toolId=$toolId, name=$name, description=$description, vendor=$vendor, icon=$icon, stableVersionName=$stableVersionName, latestBuildNumber=$latestBuildNumber, freshnessPeriod=$freshnessPeriod, licenseInfo=$licenseInfo, languages=$languages, htmlDescription=$htmlDescription, bestDistribution=$bestDistribution)"
    }


    /**
     * Mixes the same twelve fields that equals compares, in the same order, with 0 standing for a
     * null field, so equal states hash alike.
     */
    override fun hashCode(): Int {
        var result = toolId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + (vendor?.hashCode() ?: 0)
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + stableVersionName.hashCode()
        result = 31 * result + latestBuildNumber.hashCode()
        result = 31 * result + (freshnessPeriod?.hashCode() ?: 0)
        result = 31 * result + (licenseInfo?.hashCode() ?: 0)
        result = 31 * result + languages.hashCode()
        result = 31 * result + (htmlDescription?.hashCode() ?: 0)
        result = 31 * result + bestDistribution.hashCode()
        return result
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AvailableToolViewState) return false

        if (toolId != other.toolId) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (vendor != other.vendor) return false
        if (icon != other.icon) return false
        if (stableVersionName != other.stableVersionName) return false
        if (latestBuildNumber != other.latestBuildNumber) return false
        if (freshnessPeriod != other.freshnessPeriod) return false
        if (licenseInfo != other.licenseInfo) return false
        if (languages != other.languages) return false
        if (htmlDescription != other.htmlDescription) return false
        if (bestDistribution != other.bestDistribution) return false

        return true
    }
}
