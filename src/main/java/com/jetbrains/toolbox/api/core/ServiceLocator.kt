package com.jetbrains.toolbox.api.core

/** Hands a plugin the services that the program offers it. */
interface ServiceLocator {
    /** The service of that type, or null when the program offers none. */
    fun <T : Any> tryGetService(clazz: Class<T>): T?

    /** The service of that type; fails when the program offers none. */
    fun <T : Any> getService(clazz: Class<T>): T =
        tryGetService(clazz) ?: throw IllegalStateException("No service of type ${clazz.name}")
}
