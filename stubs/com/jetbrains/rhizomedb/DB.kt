// Stand-in for the entity database library (com.jetbrains.rhizomedb): snapshots, the change scope and
// the read, lookup and write functions. A small in-memory replacement written from the program's calls only.
package com.jetbrains.rhizomedb

/** One entity's stored state: its handle, its type and its attribute values (a Set for many-attributes). */
class EntityRecord internal constructor(val entity: Entity, val type: EntityType<*>, val values: Map<Attribute<*>, Any>)

/** Something entities can be read from: a committed snapshot or a change in progress. */
interface DbView {
  fun record(eid: EID): EntityRecord?
  val records: Collection<EntityRecord>
}

/** An immutable snapshot of the database; entities in the order they were made. */
class DB internal constructor(internal val map: Map<EID, EntityRecord>, val version: Long) : DbView {
  override fun record(eid: EID): EntityRecord? = map[eid]
  override val records: Collection<EntityRecord> get() = map.values

  companion object {
    val EMPTY: DB = DB(emptyMap(), 0)
  }
}

/** Where reads go when no snapshot is bound to the thread: set by the kernel (fleet.kernel). */
object DbContext {
  @Volatile
  var fallback: () -> DbView = { DB.EMPTY }
  internal val bound = ThreadLocal<DbView?>()
}

fun currentView(): DbView = DbContext.bound.get() ?: DbContext.fallback()

/** Reads [f] against [view]. */
fun <T> withView(view: DbView, f: () -> T): T {
  val old = DbContext.bound.get()
  DbContext.bound.set(view)
  try {
    return f()
  }
  finally {
    DbContext.bound.set(old)
  }
}

/** Reads [f] against the snapshot [db]. */
fun <T> asOf(db: DB, f: () -> T): T = withView(db, f)

@Suppress("UNCHECKED_CAST")
internal fun <E : Entity> DbView.entitiesOf(type: EntityType<E>): Set<E> =
  records.filterTo(LinkedHashSet()) { it.type === type }.mapTo(LinkedHashSet()) { it.entity as E }

private fun DbView.recordOf(entity: Entity): EntityRecord =
  record(entity.eid)?.takeIf { it.entity === entity } ?: throw EntityDoesNotExistException("Entity ${entity.javaClass.simpleName} (${entity.eid}) does not exist")

// ---- reads -------------------------------------------------------------------------------------

@Suppress("UNCHECKED_CAST")
fun <V> Entity.getRequired(attr: Attributes<*>.Required<V>): V {
  val record = currentView().recordOf(this)
  if (attr === Entity.Type) return record.type as V
  val value = record.values[attr]
  return when {
    value != null -> value as V
    attr.default != null -> attr.default.invoke()
    else -> error("$attr is not set on $this")
  }
}

@Suppress("UNCHECKED_CAST")
fun <V> Entity.getOptional(attr: Attributes<*>.Optional<V>): V? =
  (currentView().recordOf(this).values[attr] as V?) ?: attr.default?.invoke()

@Suppress("UNCHECKED_CAST")
fun <V> Entity.getMany(attr: Attributes<*>.Many<V>): Set<V> = (currentView().recordOf(this).values[attr] as Set<V>?) ?: emptySet()

operator fun <V> Entity.get(attr: Attributes<*>.Required<V>): V = getRequired(attr)
operator fun <V> Entity.get(attr: Attributes<*>.Optional<V>): V? = getOptional(attr)
operator fun <V> Entity.get(attr: Attributes<*>.Many<V>): Set<V> = getMany(attr)

fun exists(entity: Entity): Boolean = currentView().record(entity.eid)?.entity === entity
@JvmName("entityExists")
fun Entity.exists(): Boolean = exists(this)

// ---- lookups -----------------------------------------------------------------------------------

@Suppress("UNCHECKED_CAST")
private fun <E : Entity> lookup(attr: Attribute<*>, value: Any?): Set<E> =
  currentView().records.filterTo(ArrayList()) { r ->
    val v = r.values[attr]
    if (v is Set<*> && attr is Attributes<*>.Many<*>) value in v else v == value
  }.mapTo(LinkedHashSet()) { it.entity as E }

fun <E : Entity, V> entities(attr: Attributes<E>.Required<V>, value: V): Set<E> = lookup(attr, value)
fun <E : Entity, V> entities(attr: Attributes<E>.Optional<V>, value: V): Set<E> = lookup(attr, value)
fun <E : Entity, V> entities(attr: Attributes<E>.Many<V>, value: V): Set<E> = lookup(attr, value)
fun <E : Entity, V> entity(attr: Attributes<E>.Required<V>, value: V): E? = lookup<E>(attr, value).firstOrNull()
fun <E : Entity, V> entity(attr: Attributes<E>.Optional<V>, value: V): E? = lookup<E>(attr, value).firstOrNull()
fun <E : Entity, V> entity(attr: Attributes<E>.Many<V>, value: V): E? = lookup<E>(attr, value).firstOrNull()
@JvmName("entitiesByRequired")
fun <E : Entity, V> Attributes<E>.Required<V>.entities(value: V): Set<E> = lookup(this, value)
@JvmName("entitiesByOptional")
fun <E : Entity, V> Attributes<E>.Optional<V>.entities(value: V): Set<E> = lookup(this, value)
@JvmName("entityByRequired")
infix fun <E : Entity, V> Attributes<E>.Required<V>.entity(value: V): E? = lookup<E>(this, value).firstOrNull()
@JvmName("entityByOptional")
infix fun <E : Entity, V> Attributes<E>.Optional<V>.entity(value: V): E? = lookup<E>(this, value).firstOrNull()

// ---- changes -----------------------------------------------------------------------------------

/**
 * A change in progress: writes go to a private copy of the snapshot, which becomes the new snapshot
 * only when the change block returns (a throwing block leaves the database as it was).
 */
class ChangeScope internal constructor(base: DB) {
  private val map = LinkedHashMap(base.map)
  private val baseVersion = base.version

  /** The change's own state, which reads inside it see. */
  internal val view: DbView = object : DbView {
    override fun record(eid: EID): EntityRecord? = map[eid]
    override val records: Collection<EntityRecord> get() = map.values
  }

  /** The snapshot this change would commit. */
  val db: DB get() = DB(LinkedHashMap(map), baseVersion + 1)

  internal fun <T> read(f: () -> T): T = withView(view, f)

  /** Side effects to run once this change has committed, in the order given. */
  internal val effects = mutableListOf<() -> Unit>()

  /** Runs [block] after this change commits (not if it fails). */
  fun effect(block: () -> Unit) { effects += block }

  /** Runs [f] in this change, with reads seeing its writes. */
  internal fun <T> execute(f: ChangeScope.() -> T): T = withView(view) { f() }

  private fun recordOf(entity: Entity): EntityRecord =
    map[entity.eid]?.takeIf { it.entity === entity } ?: throw EntityDoesNotExistException("Entity ${entity.javaClass.simpleName} (${entity.eid}) does not exist")

  private fun put(entity: Entity, attr: Attribute<*>, value: Any?) {
    val r = recordOf(entity)
    if (value != null && attr.unique) {
      val other = map.values.firstOrNull { it.entity !== entity && it.values[attr] == value }
      if (other != null) throw IllegalStateException("$attr = $value is already held by ${other.entity}")
    }
    if (value != null && attr.isRef) {
      val target = value as Entity
      if (map[target.eid]?.entity !== target) throw EntityDoesNotExistException("Referenced entity $target does not exist")
    }
    val values = HashMap(r.values)
    if (value == null) values.remove(attr) else values[attr] = value
    map[entity.eid] = EntityRecord(r.entity, r.type, values)
  }

  operator fun <V> set(entity: Entity, attr: Attributes<*>.Required<V>, value: V) = put(entity, attr, value)
  operator fun <V> set(entity: Entity, attr: Attributes<*>.Optional<V>, value: V?) = put(entity, attr, value)
  operator fun <V> set(entity: Entity, attr: Attributes<*>.Many<V>, values: Set<V>) = put(entity, attr, values.takeIf { it.isNotEmpty() }?.toSet())

  @Suppress("UNCHECKED_CAST")
  internal fun <V> add(entity: Entity, attr: Attributes<*>.Many<V>, value: V) =
    put(entity, attr, ((recordOf(entity).values[attr] as Set<V>?) ?: emptySet()) + value)

  @Suppress("UNCHECKED_CAST")
  internal fun <V> remove(entity: Entity, attr: Attributes<*>.Many<V>, value: V) =
    put(entity, attr, (((recordOf(entity).values[attr] as Set<V>?) ?: emptySet()) - value).takeIf { it.isNotEmpty() })

  fun register(type: EntityType<*>) {
    if (map[type.eid] == null) {
      if (type !== EntityType && map[EntityType.eid] == null) register(EntityType)
      map[type.eid] = EntityRecord(type, EntityType, emptyMap())
    }
  }

  internal fun <E : Entity> newEntity(type: EntityType<E>, build: (EntityBuilder.Target<E>) -> Unit): E {
    register(type)
    val eid = newEid()
    val entity = type.factory(eid)
    map[eid] = EntityRecord(entity, type, emptyMap())
    withView(view) { build(EntityBuilder.Target(this, entity)) }
    return entity
  }

  /** Makes an entity of [type] holding [values] as they are, for loading stored entities. */
  internal fun <E : Entity> restore(type: EntityType<E>, values: Map<Attribute<*>, Any>): E {
    register(type)
    val eid = newEid()
    val entity = type.factory(eid)
    map[eid] = EntityRecord(entity, type, values)
    return entity
  }

  @JvmName("deleteThis")
  fun Entity.delete() = delete(this)

  @JvmName("setRequiredOn")
  operator fun <V> Entity.set(attr: Attributes<*>.Required<V>, value: V) = set(this, attr, value)

  @JvmName("setOptionalOn")
  operator fun <V> Entity.set(attr: Attributes<*>.Optional<V>, value: V?) = set(this, attr, value)

  /** Deletes [entity] and, along cascading references, what goes with it; other references to it are cleared. */
  fun delete(entity: Entity) {
    if (map[entity.eid]?.entity !== entity) return
    val doomed = LinkedHashSet<EID>()
    val work = ArrayDeque<Entity>().apply { add(entity) }
    while (work.isNotEmpty()) {
      val e = work.removeFirst()
      if (!doomed.add(e.eid)) continue
      map[e.eid]?.values?.forEach { (a, v) -> if (a.isRef && RefFlags.CASCADE_DELETE in a.refFlags) work.add(v as Entity) }
      for (r in map.values) {
        if (r.type === e) work.add(r.entity)
        for ((a, v) in r.values) if (a.isRef && v === e && RefFlags.CASCADE_DELETE_BY in a.refFlags) work.add(r.entity)
      }
    }
    doomed.forEach { map.remove(it) }
    for (r in map.values.toList()) {
      val dangling = r.values.filter { (a, v) -> a.isRef && (v as Entity).eid in doomed }
      if (dangling.isNotEmpty()) map[r.entity.eid] = EntityRecord(r.entity, r.type, r.values - dangling.keys)
    }
  }
}

context(cs: ChangeScope)
@JvmName("setRequired")
operator fun <V> Entity.set(attr: Attributes<*>.Required<V>, value: V) = cs.set(this, attr, value)

context(cs: ChangeScope)
@JvmName("setOptional")
operator fun <V> Entity.set(attr: Attributes<*>.Optional<V>, value: V?) = cs.set(this, attr, value)

context(cs: ChangeScope)
operator fun <V> Entity.set(attr: Attributes<*>.Many<V>, values: Set<V>) = cs.set(this, attr, values)

context(cs: ChangeScope)
fun <V> set(entity: Entity, attr: Attributes<*>.Required<V>, value: V) = cs.set(entity, attr, value)

context(cs: ChangeScope)
fun <V> set(entity: Entity, attr: Attributes<*>.Optional<V>, value: V?) = cs.set(entity, attr, value)

context(cs: ChangeScope)
fun <V> Entity.add(attr: Attributes<*>.Many<V>, value: V) = cs.add(this, attr, value)

context(cs: ChangeScope)
fun <V> Entity.remove(attr: Attributes<*>.Many<V>, value: V) = cs.remove(this, attr, value)

context(cs: ChangeScope)
@JvmName("deleteThis")
fun Entity.delete() = cs.delete(this)

context(cs: ChangeScope)
fun delete(entity: Entity) = cs.delete(entity)

context(cs: ChangeScope)
fun register(type: EntityType<*>) = cs.register(type)
