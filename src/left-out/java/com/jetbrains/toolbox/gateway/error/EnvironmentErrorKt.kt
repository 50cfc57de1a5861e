/*
 * Reports an EnvironmentError to a state consumer as the standard error state, followed by the
 * error's message.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.gateway.states.EnvironmentStateConsumer
import com.jetbrains.toolbox.gateway.states.StandardRemoteEnvironmentState

fun EnvironmentStateConsumer.consume(error: EnvironmentError) {
  consume(StandardRemoteEnvironmentState.Error)
  consumeDescription(error.message)
}
