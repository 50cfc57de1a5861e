package com.jetbrains.toolbox.tools.provider

/**
 * Result of a provider query that carries an error as a value instead of throwing it.
 */
sealed interface QueryResult<out T> {
    data class Found<T>(val data: T, val dataVersion: Long) : QueryResult<T>
    data class NotFound(val dataVersion: Long) : QueryResult<Nothing>
    data class Error(val cause: Throwable) : QueryResult<Nothing>

    /**
     * Returns null only for Error, so callers can tell a failed query from NotFound, which still
     * carries its data version.
     */
    fun getOrNullOnError(): Pair<T?, Long>? =
        when (this) {
            is Found -> data to dataVersion
            is NotFound -> null to dataVersion
            is Error -> null
        }

    fun onError(block: (Throwable) -> Unit): QueryResult<T> {
        if (this is Error) {
            block(cause)
        }

        return this
    }
}
