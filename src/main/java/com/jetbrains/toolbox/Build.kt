package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * All values here are fixed when the object loads. buildYear is recomputed on each read in the
 * system default time zone, so it can differ from the UTC year near a year boundary. userAgent
 * reads os.name once, at initialization.
 */
object Build {

    /**
     * Indicates whether this build is an Early Access Preview (EAP) version.
     */
    val isEAP: Boolean = false

    /**
     * Indicates whether this build is a development snapshot.
     */
    val isSNAPSHOT: Boolean = false

    /**
     * The version of this build.
     */
    val buildNumber: BuildNumber = BuildNumber("3.4.2.80952")

    /**
     * The commit hash of this build.
     */
    val commitHash: String = "d5f220b3a960e51c443713b4ad0310c2a6abd2d7"

    /**
     * The build date of this build. The date on the local machine may be different depending on the time zone.
     */
    val buildDate: Instant = Instant.fromEpochSeconds(1776116969)

    /**
     * The year when this build was created.
     */
    val buildYear: Int
        get() = buildDate.toLocalDateTime(TimeZone.currentSystemDefault()).year

    /**
     * The version of the Plugin API this build is compatible with.
     */
    val pluginApiVersion: BuildNumber = BuildNumber("1.10.80952".replace(".SNAPSHOT", ".999999"))

    /**
     * Indicates whether the time bomb functionality is enabled.
     */
    val IsTimeBombEnabled: Boolean = false

    /**
     * Indicates whether the application is allowed to spoof JBA configuration.
     */
    val allowSpoofingJBAConfig: Boolean = false

    /**
     * Indicates whether changing the feed source is permitted.
     */
    val allowChangingFeedSource: Boolean = false

    /**
     * Indicates whether unsigned plugins are permitted.
     */
    val allowUnsignedPlugins: Boolean = false

    /**
     * A unique identifier for this build.
     */
    val buildIdentifier: String = "5becd0b1-256f-4bd6-8bbe-7bfdbca0ad78"

    /**
     * The full name and version of the application.
     */
    val applicationFullNameVersion: String = "JetBrains Toolbox $buildNumber"

    /**
     * The User-Agent string for the application.
     */
    val userAgent: String = "Toolbox/$buildNumber (${System.getProperty("os.name")})"

    /**
     * The application's icon as image data, if available.
     */
    private val Icon: ImageData? =
        Build::class.java.getResourceAsStream("/toolbox.svg")?.use { ins ->
            val bytes: ByteArray = ins.readAllBytes()

            // Icon is null when the resource is absent, and use closes the stream even if reading
            // fails.
            ImageData(bytes, ImageType.SVG)
        }

    /**
     * This is the only mutable member and it starts as false.
     */
    var isAgent = false

    // The getter forms some callers use.
    @JvmName("isEAPBuild") fun isEAP(): Boolean = isEAP
    @JvmName("isSNAPSHOTBuild") fun isSNAPSHOT(): Boolean = isSNAPSHOT
    @JvmName("isAgentProcess") fun isAgent(): Boolean = isAgent
}
