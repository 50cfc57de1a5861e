/*
 * Exception with a fixed message that can wrap an underlying cause.
 */
package com.jetbrains.toolbox.rpc

class RpcTransportException(cause: Throwable? = null) : Exception("Transport finished exceptionally", cause)
