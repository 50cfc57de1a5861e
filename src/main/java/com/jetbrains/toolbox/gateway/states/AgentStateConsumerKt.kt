package com.jetbrains.toolbox.gateway.states

import com.jetbrains.toolbox.gateway.error.EnvironmentError

/**
 * Switches the agent to the Error state, then reports the error's message.
 */
fun AgentStateConsumer.consume(error: EnvironmentError) {
  consume(StandardAgentState.Error)
  consumeDescription(error.message)
}
