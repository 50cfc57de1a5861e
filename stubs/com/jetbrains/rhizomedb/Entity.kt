// Stand-in for the entity database library (com.jetbrains.rhizomedb): entities, entity types and
// their attributes. A small in-memory replacement written from the program's calls only.
package com.jetbrains.rhizomedb

import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer

typealias EID = Int

private val eidCounter = AtomicInteger(0)

internal fun newEid(): EID = eidCounter.incrementAndGet()

/** An entity is a handle: its attributes live in the database, read through the current snapshot. */
interface Entity {
  val eid: EID

  operator fun <V> get(attr: Attributes<*>.Required<V>): V = getRequired(attr)
  operator fun <V> get(attr: Attributes<*>.Optional<V>): V? = getOptional(attr)
  operator fun <V> get(attr: Attributes<*>.Many<V>): Set<V> = getMany(attr)

  companion object : Attributes<Entity>("Entity") {
    /** The entity's type; answered from the entity's record. */
    val Type: Required<EntityType<*>> = requiredTransient("type")
  }
}

/** Marks an entity whose use needs care; carries no checks here. */
annotation class DelicateEntityApi

class EntityDoesNotExistException(message: String) : RuntimeException(message)

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY, UNIQUE }

/** What every attribute shares; values are kept by attribute identity. */
abstract class Attribute<V> internal constructor(
  val name: String,
  /** Null for transient attributes and references: those are never serialized. */
  val serializer: KSerializer<V>?,
  val indexing: Indexing,
  val refFlags: Set<RefFlags>,
  val isRef: Boolean,
  internal val default: (() -> V)?,
) {
  val unique: Boolean get() = indexing == Indexing.UNIQUE || RefFlags.UNIQUE in refFlags
  override fun toString(): String = name
}

/** A namespace of attributes for entities of type [E]. */
open class Attributes<E : Entity>(val namespace: String) {
  private val declared = ArrayList<Attribute<*>>()

  val attributes: List<Attribute<*>> get() = declared

  inner class Required<V> internal constructor(
    name: String, serializer: KSerializer<V>?, indexing: Indexing, flags: Set<RefFlags>, isRef: Boolean, default: (() -> V)?,
  ) : Attribute<V>("$namespace/$name", serializer, indexing, flags, isRef, default) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): V = thisRef.getRequired(this)
  }

  inner class Optional<V> internal constructor(
    name: String, serializer: KSerializer<V>?, indexing: Indexing, flags: Set<RefFlags>, isRef: Boolean, default: (() -> V)?,
  ) : Attribute<V>("$namespace/$name", serializer, indexing, flags, isRef, default) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): V? = thisRef.getOptional(this)
  }

  inner class Many<V> internal constructor(
    name: String, serializer: KSerializer<V>?, indexing: Indexing,
  ) : Attribute<V>("$namespace/$name", serializer, indexing, emptySet(), false, null) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): Set<V> = thisRef.getMany(this)
  }

  private fun <A : Attribute<*>> declare(a: A): A = a.also { declared.add(it) }

  fun <V> requiredValue(name: String, serializer: KSerializer<V>, indexing: Indexing = Indexing.NOT_INDEXED, default: (() -> V)? = null): Required<V> =
    declare(Required(name, serializer, indexing, emptySet(), false, default))

  fun <V> optionalValue(name: String, serializer: KSerializer<V>, indexing: Indexing = Indexing.NOT_INDEXED, default: (() -> V)? = null): Optional<V> =
    declare(Optional(name, serializer, indexing, emptySet(), false, default))

  fun <V> manyValues(name: String, serializer: KSerializer<V>, indexing: Indexing = Indexing.NOT_INDEXED): Many<V> =
    declare(Many(name, serializer, indexing))

  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> =
    declare(Required(name, null, Indexing.INDEXED, flags.toSet(), true, null))

  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> =
    declare(Optional(name, null, Indexing.INDEXED, flags.toSet(), true, null))

  fun <V> requiredTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED, default: (() -> V)? = null): Required<V> =
    declare(Required(name, null, indexing, emptySet(), false, default))

  fun <V> optionalTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED, default: (() -> V)? = null): Optional<V> =
    declare(Optional(name, null, indexing, emptySet(), false, default))
}

/**
 * The type of entities [E]: declares their attributes and makes instances with [factory]. A type is
 * itself an entity (of the type [EntityType.Companion]) once registered, so `each(EntityType)` sees it.
 */
open class EntityType<E : Entity>(
  val entityClass: KClass<*>?,
  val factory: (EID) -> E,
  ident: String? = null,
) : Attributes<E>(ident ?: entityClass?.qualifiedName ?: "entity"), Entity {
  constructor(factory: (EID) -> E) : this(null, factory)

  override val eid: EID = newEid()

  val ident: String get() = namespace

  /** Every entity of this type in the current snapshot. */
  fun all(): Set<E> = currentView().entitiesOf(this)

  fun singleOrNull(): E? = all().let { if (it.size == 1) it.first() else if (it.isEmpty()) null else error("More than one $namespace") }

  fun single(): E = singleOrNull() ?: throw EntityDoesNotExistException("No $namespace")

  context(cs: ChangeScope)
  fun new(build: (EntityBuilder.Target<E>) -> Unit): E = cs.newEntity(this, build)

  context(cs: ChangeScope)
  fun new_(build: (EntityBuilder.Target<E>) -> Unit): E = cs.newEntity(this, build)

  /** `scope.new { }` inside an entity type's companion. */
  @JvmName("newIn")
  fun ChangeScope.new(build: (EntityBuilder.Target<E>) -> Unit = {}): E = newEntity(this@EntityType, build)

  /** `new(scope) { }` */
  @JvmName("newWith")
  fun new(scope: ChangeScope, build: (EntityBuilder.Target<E>) -> Unit): E = scope.newEntity(this, build)

  override fun toString(): String = namespace

  companion object : EntityType<EntityType<*>>(EntityType::class, { error("Entity types are made by their declarations") }, "EntityType")
}

/** Holds [EntityBuilder.Target], the entity being filled by `new { }`. */
object EntityBuilder {
  class Target<E : Entity> internal constructor(internal val scope: ChangeScope, val entity: E) {
    operator fun <V> set(attr: Attributes<*>.Required<V>, value: V) = scope.set(entity, attr, value)
    operator fun <V> set(attr: Attributes<*>.Optional<V>, value: V?) = scope.set(entity, attr, value)
    operator fun <V> set(attr: Attributes<*>.Many<V>, values: Set<V>) = scope.set(entity, attr, values)
    operator fun <V> get(attr: Attributes<*>.Required<V>): V = scope.read { entity.getRequired(attr) }
    operator fun <V> get(attr: Attributes<*>.Optional<V>): V? = scope.read { entity.getOptional(attr) }
  }
}
