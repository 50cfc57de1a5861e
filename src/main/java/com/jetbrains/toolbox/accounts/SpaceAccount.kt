/*
 * Holds a serializable user account on a hosted instance, with its name, organization and refresh
 * timing.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.time.Duration

/**
 * The serial name labels this subtype in serialized data, and the refresh time and duration are
 * stored as whole seconds.
 */
@Serializable
@SerialName("space-account")
data class SpaceAccount(
    private val firstName: String,
    private val lastName: String,

    private val username: String,
    val organizationName: String,
    @Serializable(PersistentImageIdSerializer::class)
    val organizationLogo: ImageId? = null,
    val instanceUrl: String,

    @Serializable(InstantAsEpochSecondsSerializer::class)
    override val lastRefreshedAt: Instant?,
    @Serializable(DurationAsWholeSecondsSerializer::class)
    override val refreshExpiresIn: Duration?
) : Account() {

    /**
     * Computed once at construction: OkHttp's toHttpUrl throws IllegalArgumentException unless
     * instanceUrl parses as an http or https URL.
     */
    val domain: String = instanceUrl.toHttpUrl().host

    /**
     * If lastName is empty, the result keeps a trailing space.
     */
    override val fullName: String
        get() = "$firstName $lastName"

    /**
     * For username "ann", the id is "ann-" followed by the full instance URL.
     */
    override val id: String
        get() = "$username-$instanceUrl"
}
