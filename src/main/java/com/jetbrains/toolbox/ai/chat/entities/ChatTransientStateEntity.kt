/*
 * Stores the new-chat state and the visible gateway state on a single database entity. Readers
 * fall back to the default new-chat state when no entity exists. Both setters first create the
 * entity with defaults inside a shared block, then overwrite one attribute, so writes need a
 * ChangeScope.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.ai.chat.state.NewChatState

import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

@com.jetbrains.rhizomedb.DelicateEntityApi
class ChatTransientStateEntity(override val eid: Int) : Entity {
  val newChat: NewChatState by NewChatStateAttr
  val gatewayState: AIGatewayVisibleState by GatewayStateAttr

  companion object: DurableEntityType<ChatTransientStateEntity>(
    ChatTransientStateEntity::class,
    ::ChatTransientStateEntity
  ) {
    private val NewChatStateAttr: Required<NewChatState> = requiredValue("newChatState", NewChatState.serializer())
    private val GatewayStateAttr: Required<AIGatewayVisibleState> = requiredValue("gatewayState", AIGatewayVisibleState.serializer())

    fun newChat(): NewChatState {
      // A null lookup falls back to DEFAULT, so this read needs no ChangeScope and works before
      // any write.
      return singleOrNull()?.newChat ?: NewChatState.DEFAULT
    }

    context(_: ChangeScope)
    fun ensureChatTransientStateExists(): ChatTransientStateEntity {
      return shared {
        val existing = singleOrNull()
        // Both attributes get values on creation, so later reads of newChat and gatewayState find
        // them; the gateway state starts as Loading until setGatewayState replaces it.
        val transientState = existing ?: new {
          it[NewChatStateAttr] = NewChatState.DEFAULT
          it[GatewayStateAttr] = AIGatewayVisibleState.Loading
        }
        transientState
      }
    }

    context(_: ChangeScope)
    fun setNewChatState(newChat: NewChatState) {
      ensureChatTransientStateExists()[NewChatStateAttr] = newChat
    }

    context(_: ChangeScope)
    fun setGatewayState(state: AIGatewayVisibleState) {
      ensureChatTransientStateExists()[GatewayStateAttr] = state
    }
  }
}
