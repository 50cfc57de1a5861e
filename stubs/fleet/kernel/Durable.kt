// Stand-in for the kernel library (fleet.kernel): durable entity types and storage keys. An entity
// whose storage key is set belongs to that storage; encodeDurable/loadDurable turn a storage's
// entities into JSON text and back, and the program's own glue keeps that text in a file.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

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
  constructor(entityClass: KClass<out E>, factory: (EID) -> E) : this(entityClass, null, 0, factory)
  constructor(entityClass: KClass<out E>, version: Int, factory: (EID) -> E) : this(entityClass, null, version, factory)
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

private val storageJson = Json { ignoreUnknownKeys = true }

@Suppress("UNCHECKED_CAST")
private fun encodeValue(attr: Attribute<*>, value: Any): JsonElement? {
  val serializer = attr.serializer as KSerializer<Any?>? ?: return if (attr.isRef) JsonPrimitive((value as Entity).eid) else null
  return if (attr is Attributes<*>.Many<*>) JsonArray((value as Set<*>).map { storageJson.encodeToJsonElement(serializer, it) })
  else storageJson.encodeToJsonElement(serializer, value)
}

/**
 * The entities of this snapshot stored under [key], as JSON text: for each its type, its id and its
 * serializable attributes (references as the ids of their targets; transient attributes are left out).
 */
fun DB.encodeDurable(key: StorageKey): String = storageJson.encodeToString(JsonArray.serializer(), JsonArray(
  records.filter { it.values[Durable.storageKeyAttr] == key }.map { r ->
    buildJsonObject {
      put("type", r.type.ident)
      put("eid", r.entity.eid)
      put("attrs", buildJsonObject { for ((a, v) in r.values) encodeValue(a, v)?.let { put(a.name, it) } })
    }
  }
))

/**
 * Makes the entities that [encodeDurable] wrote, under [key], with new ids; references are joined
 * again among them. Entities of unregistered types and attributes that no longer read are skipped.
 */
context(cs: ChangeScope)
fun loadDurable(key: StorageKey, text: String): List<Entity> {
  val types = cs.view.records.mapNotNull { it.entity as? EntityType<*> }.associateBy { it.ident }
  val attrs = (types.values.flatMap { it.attributes } + Durable.attributes).associateBy { it.name }
  val made = HashMap<Int, Entity>()
  val refs = ArrayList<Triple<Entity, Attribute<*>, Int>>()
  for (item in storageJson.parseToJsonElement(text).jsonArray) {
    val obj = item.jsonObject
    val type = types[obj["type"]?.jsonPrimitive?.content] ?: continue
    val values = HashMap<Attribute<*>, Any>()
    val entityRefs = ArrayList<Pair<Attribute<*>, Int>>()
    for ((name, element) in obj["attrs"]?.jsonObject ?: JsonObject(emptyMap())) {
      val attr = attrs[name] ?: continue
      if (attr.isRef) {
        entityRefs.add(attr to element.jsonPrimitive.int)
        continue
      }
      @Suppress("UNCHECKED_CAST")
      val serializer = attr.serializer as KSerializer<Any?>? ?: continue
      val value = try {
        if (attr is Attributes<*>.Many<*>) element.jsonArray.mapTo(LinkedHashSet()) { storageJson.decodeFromJsonElement(serializer, it) }
        else storageJson.decodeFromJsonElement(serializer, element)
      }
      catch (e: SerializationException) {
        null
      }
      catch (e: IllegalArgumentException) {
        null
      }
      if (value != null) values[attr] = value
    }
    values[Durable.storageKeyAttr] = key
    val entity = cs.restore(type, values)
    made[obj["eid"]?.jsonPrimitive?.int ?: continue] = entity
    entityRefs.forEach { (a, id) -> refs.add(Triple(entity, a, id)) }
  }
  for ((entity, attr, id) in refs) {
    val target = made[id] ?: continue
    @Suppress("UNCHECKED_CAST")
    when (attr) {
      is Attributes<*>.Required<*> -> cs.set(entity, attr as Attributes<*>.Required<Entity>, target)
      is Attributes<*>.Optional<*> -> cs.set(entity, attr as Attributes<*>.Optional<Entity>, target)
    }
  }
  return made.values.toList()
}
