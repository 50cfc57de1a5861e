/*
 * Keeps runtime-only chat state in a single entity: the loading state of the AI client gateway and
 * the chat worker. Both attributes are transient, and the type is a plain EntityType rather than a
 * durable one. Each setter goes through ensureStateExists, which creates the entity on first use.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.ai.chat.ChatWorkerImpl
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.common.LoadingState

class ChatInternalStateEntity(override val eid: EID) : Entity {

    val gatewayState by GatewayStateAttr

    val worker by WorkerAttr

    companion object : EntityType<ChatInternalStateEntity>(ChatInternalStateEntity::class, ::ChatInternalStateEntity) {

        /**
         * Required, so it is given a value at creation; it starts as LoadingState.Loading until
         * setGatewayState replaces it.
         */
        private val GatewayStateAttr = requiredTransient<LoadingState<AiClientGateway>>("gatewayState")

        /**
         * Optional, so worker stays null until setWorker is called.
         */
        private val WorkerAttr = optionalTransient<ChatWorkerImpl>("worker")

        context(_: ChangeScope)
        fun ensureStateExists(): ChatInternalStateEntity {
            return ChatInternalStateEntity.singleOrNull() ?: ChatInternalStateEntity.new {
                it[GatewayStateAttr] = LoadingState.Loading
            }
        }

        context(_: ChangeScope)
        fun setGatewayState(state: LoadingState<AiClientGateway>) {
            val entity = ensureStateExists()
            entity[GatewayStateAttr] = state
        }

        context(_: ChangeScope)
        fun setWorker(worker: ChatWorkerImpl) {
            val state = ensureStateExists()
            state[WorkerAttr] = worker
        }
    }
}
