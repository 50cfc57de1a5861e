/*
 * A serializable sealed interface that gives every project an id, a name and an icon set.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.serialization.Serializable

@Serializable
public sealed interface Project {

    public val id: ProjectId
    public val name: String
    public val iconSet: IconSet

    public companion object
    public object Factory
}
