package com.jetbrains.toolbox.tools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** A message to the IDE client of a remote tool, through the tunnel the client opened; no kind is defined yet. */
@Serializable
sealed interface TunnelRequest

/** The client's answer to a [TunnelRequest]. */
@Serializable
sealed interface TunnelResponse

class TunnelRequestSerializer : KSerializer<TunnelRequest> by TunnelRequest.serializer()

class TunnelResponseSerializer : KSerializer<TunnelResponse> by TunnelResponse.serializer()
