/*
 * Fixes the instance type to SpaceServiceInstance and keeps the default name-based filter
 * matching.
 */
package com.jetbrains.toolbox.datamodel

interface SpaceService : Service<SpaceServiceInstance> {
    override fun matches(filter: String): Boolean {
        return super<Service>.matches(filter)
    }
}
