/*
 * Holds a size limit of 5,000,000 for external resources, typed as Long.
 */
package com.jetbrains.toolbox

private const val MAX_EXTERNAL_RESOURCE_SIZE = 5_000_000L
