package com.jetbrains.toolbox.datamodel

/** What a service needs to connect an instance, such as its address. */
interface ServiceConfig

/** Connects the Space service to the instance at [instanceUrl]. */
data class SpaceServiceConfig(val instanceUrl: String) : ServiceConfig
