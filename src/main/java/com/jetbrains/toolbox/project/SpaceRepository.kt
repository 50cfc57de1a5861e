/*
 * Serializable Space repository record that adds a project name and instance to the VcsRepository
 * fields.
 */
package com.jetbrains.toolbox.project

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * cloneUrl uses PartialUriSerializer because java.net.URI has no built-in kotlinx serializer.
 */
@Serializable
data class SpaceRepository(
    override val name: String,
    override val iconSet: IconSet,
    @Serializable(with = PartialUriSerializer::class)
    override val cloneUrl: URI,
    val projectName: String,
    val instance: String
) : VcsRepository
