/*
 * Read-only view of one inspected container: its id, environment map and running state.
 */
package com.jetbrains.toolbox.docker

interface ContainerInspectRecord {
    val id: String
    val config: Config
    val state: State

    interface Config {
        val env: Map<String, String>
    }
    interface State {
        val isRunning: Boolean
    }
}
