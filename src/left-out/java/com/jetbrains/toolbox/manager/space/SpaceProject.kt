/*
 * Serializable record pairing a project's id and name with its repository list.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceProject(val id: String, val name: String, val repos: List<SpaceRepo>)
