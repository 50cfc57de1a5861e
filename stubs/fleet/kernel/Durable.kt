// Stand-in for the kernel library (fleet.kernel): durable entity types and storage keys. An entity
// whose storage key is set belongs to that storage; the program's own glue saves and loads it.
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlin.reflect.KClass
import kotlinx.serialization.Serializable

/** Names a storage (a file) that durable entities are saved to. */
@Serializable
data class StorageKey(val key: String)

/** An entity type whose entities may be saved: each entity carries its [Durable.storageKeyAttr]. */
open class DurableEntityType<E : Entity>(
  entityClass: KClass<*>?,
  ident: String?,
  val version: Int,
  factory: (EID) -> E,
) : EntityType<E>(entityClass, factory, ident) {
  constructor(entityClass: KClass<E>, factory: (EID) -> E) : this(entityClass, null, 0, factory)
  constructor(entityClass: KClass<E>, version: Int, factory: (EID) -> E) : this(entityClass, null, version, factory)
  constructor(ident: String, module: String, factory: (EID) -> E) : this(null, "$module/$ident", 0, factory)
  constructor(ident: String, factory: (EID) -> E) : this(null, ident, 0, factory)
}

/** The attribute every durable entity may carry. */
object Durable : Attributes<Entity>("fleet.kernel.Durable") {
  val storageKeyAttr: Optional<StorageKey> = optionalValue("storageKey", StorageKey.serializer())

  @Suppress("PropertyName")
  @get:JvmName("getStorageKeyAttrAlias")
  val StorageKeyAttr: Optional<StorageKey> get() = storageKeyAttr
}
