/*
 * Issues and checks access tokens for the built-in MCP server, with one entity per token.
 * registerTransient makes a random token and stores it in an entity with no storage key.
 * newPersistent stores a given token and client name under the toolbox storage key. authorize maps
 * a presented token back to its entity through the unique token index. Entities compare by eid
 * only.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change

import java.security.SecureRandom

import kotlin.io.encoding.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer

class BuiltinMcpServerAuth(override val eid: Int) : Entity {
  companion object : DurableEntityType<BuiltinMcpServerAuth>(BuiltinMcpServerAuth::class, ::BuiltinMcpServerAuth) {
    /**
     * The unique index lets authorize find the entity by its token value and keeps two entities
     * from sharing a token.
     */
    private val accessTokenAttr = requiredValue<String>("accessToken", String.serializer(), Indexing.UNIQUE)

    private val clientNameAttr = optionalValue<String>("clientName", String.serializer())

    /**
     * The padding-free URL-safe alphabet turns the 20 random bytes into 27 characters (18 bytes
     * give 24, and the last 2 bytes give 3), so the token needs no escaping in URLs.
     */
    private val base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

    suspend fun registerTransient(): BuiltinMcpServerAuth {
      val accessToken = BuiltinMcpServerAuth.newAccessToken()
      // The token is generated before the change block, so the block only creates the entity.
      return change {
        BuiltinMcpServerAuth.newWithAccessToken(accessToken)
      }
    }

    context(_: ChangeScope)
    fun newPersistent(
      clientName: String,
      accessToken: String,
    ): BuiltinMcpServerAuth {
      return BuiltinMcpServerAuth.new {
        // Unlike registerTransient, this entity gets the toolbox storage key and records the
        // client name.
        it[Durable.storageKeyAttr] = toolboxStorageKey
        it[accessTokenAttr] = accessToken
        it[clientNameAttr] = clientName
      }
    }

    suspend fun newAccessToken(): String {
      return withContext(Dispatchers.IO) {
        // generating token with 160 bits of entropy
        ByteArray(size = 20).also {
          SecureRandom().nextBytes(it)
        }.let {
          base64.encode(it)
        }
      }
    }

    context(_: ChangeScope)
    private fun newWithAccessToken(
      accessToken: String,
    ): BuiltinMcpServerAuth {
      return BuiltinMcpServerAuth.new {
        it[accessTokenAttr] = accessToken
      }
    }

    fun authorize(
      accessToken: String,
    ): BuiltinMcpServerAuth? {
      // Returns null when no entity holds this exact token.
      return accessTokenAttr.entity(accessToken)
    }
  }

  val accessToken by accessTokenAttr

  val clientName by clientNameAttr

  override fun toString(): String {
    return "BuiltinMcpServerAuth(eid=$eid)"
  }

  /**
   * Hash and equality depend only on eid, so two handles to the same entity are equal.
   */
  override fun hashCode(): Int {
    return eid.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BuiltinMcpServerAuth) return false
    if (eid != other.eid) return false
    return true
  }
}
