package com.jetbrains.toolbox.gateway.states

import com.jetbrains.toolbox.gateway.error.EnvironmentError

/**
 * Takes agent state, description and progress updates; isIndeterminate marks progress with no
 * known amount.
 */
interface AgentStateConsumer {
  /**
   * Consume an updated state of the agent
   * @param [state] the current state of the agent
   */
  fun consume(state: AgentState)

  /**
   * Consume a descriptive string of the current action being performed
   * @param [description] the description of the current action
   */
  fun consumeDescription(description: String)

  /**
   * Update the progress of an Agent task executor
   * @param [description] provide a message describing the current stage of progress
   * @return a producer of progress events for the current stage of progress
   */
  fun consumeProgressDescription(description: String, isIndeterminate: Boolean): ProgressConsumer
}

/**
 * Switches the agent to the Error state, then reports the error's message.
 */
fun AgentStateConsumer.consume(error: EnvironmentError) {
  consume(StandardAgentState.Error)
  consumeDescription(error.message)
}
