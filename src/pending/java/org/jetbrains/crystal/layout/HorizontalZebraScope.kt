package org.jetbrains.crystal.layout

/**
 * Declares no members, so implementing it adds no obligations or behaviour.
 */
interface HorizontalZebraScope
