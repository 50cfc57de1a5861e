package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId

/** The environment id a remote project stores: the provider id and the environment id, joined with a colon. */
fun DevEnvironmentId.toProjectEnvironmentId(): String = toString()

@JvmName("projectEnvironmentIdOf")
fun toProjectEnvironmentId(environmentId: DevEnvironmentId): String = environmentId.toProjectEnvironmentId()
