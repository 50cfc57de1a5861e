/*
 * An open base class holding one string identifier, id, that subclasses can extend.
 */
package com.jetbrains.toolbox.analytics

open class Group(val id: String)
