package com.jetbrains.fus.reporting.schema

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The value that replaces a string the schema does not allow, so no free text leaves the machine. */
const val UNDEFINED_VALUE = "third.party"

/**
 * One named value of a statistics event. [encode] turns a value into what is recorded; strings are checked against
 * the field's rule first.
 */
abstract class EventField<T>(val name: String, val description: String? = null) {
    abstract fun encode(value: T): JsonElement
}

/** The values set on one [FieldListDescription], by field name, in the order they were set. */
class FieldsValues(val values: Map<String, JsonElement>) {
    fun toJson(): JsonObject = JsonObject(values)

    override fun toString(): String = values.toString()
}

/** A field holding a nested group of fields, described by [factory]'s class. */
class ObjectEventField<D : FieldListDescription>(name: String, val factory: () -> D) : EventField<FieldsValues>(name) {
    override fun encode(value: FieldsValues): JsonElement = value.toJson()

    fun buildValue(block: D.() -> Unit): FieldsValues = factory().apply(block).toFieldsValues()
}

/**
 * The fields of one kind of event, declared as `var x: T? by field(EventFields.X(...))`. Setting a property records
 * its encoded value; setting it to null removes it.
 */
open class FieldListDescription {
    private val values = LinkedHashMap<String, JsonElement>()
    private val raw = HashMap<String, Any?>()

    protected fun <T> field(eventField: EventField<T>): ReadWriteProperty<FieldListDescription, T?> =
        object : ReadWriteProperty<FieldListDescription, T?> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: FieldListDescription, property: KProperty<*>): T? = raw[eventField.name] as T?

            override fun setValue(thisRef: FieldListDescription, property: KProperty<*>, value: T?) {
                raw[eventField.name] = value
                if (value == null) values.remove(eventField.name) else values[eventField.name] = eventField.encode(value)
            }
        }

    fun toFieldsValues(): FieldsValues = FieldsValues(LinkedHashMap(values))
}

private class StringField(name: String, description: String?, private val check: (String) -> Boolean) : EventField<String>(name, description) {
    override fun encode(value: String): JsonElement = JsonPrimitive(if (check(value)) value else UNDEFINED_VALUE)
}

/** The kinds of fields events are made of. */
object EventFields {
    fun <E : Enum<E>> Enum(
        name: String,
        enumClass: Class<E>,
        description: String? = null,
        transform: (E) -> String = { it.toString() },
    ): EventField<E> = object : EventField<E>(name, description) {
        override fun encode(value: E): JsonElement = JsonPrimitive(transform(value))
    }

    /** A string from a fixed list; anything else is recorded as [UNDEFINED_VALUE]. */
    fun String(name: String, allowedValues: List<String>, description: String? = null): EventField<String> =
        StringField(name, description) { it in allowedValues }

    /**
     * A string the statistics server checks against its rule [ruleId] (a dictionary such as "link" or "language");
     * sent as it is.
     */
    fun StringValidatedByEnum(name: String, ruleId: String, description: String? = null): EventField<String> =
        StringField(name, description) { true }

    /** A string the statistics server checks against its regular expression [ruleId] ("version", "heap_size"...). */
    fun StringValidatedByRegexp(name: String, ruleId: String, description: String? = null): EventField<String> =
        StringField(name, description) { true }

    /** A string that must match [regexp] here. */
    fun StringValidatedByInlineRegexp(name: String, regexp: String, description: String? = null): EventField<String> {
        val pattern = Regex(regexp)
        return StringField(name, description) { pattern.matches(it) }
    }

    fun StringList(name: String, allowedValues: List<String>, description: String? = null): EventField<List<String>> =
        object : EventField<List<String>>(name, description) {
            override fun encode(value: List<String>): JsonElement =
                JsonArray(value.map { JsonPrimitive(if (it in allowedValues) it else UNDEFINED_VALUE) })
        }

    /** An identifier that is already anonymized (hashed) by the caller. */
    fun AnonymizedId(name: String, description: String? = null): EventField<String> = StringField(name, description) { true }

    fun Boolean(name: String, description: String? = null): EventField<Boolean> = primitive(name, description) { JsonPrimitive(it) }

    fun Int(name: String, description: String? = null): EventField<Int> = primitive(name, description) { JsonPrimitive(it) }

    fun Long(name: String, description: String? = null): EventField<Long> = primitive(name, description) { JsonPrimitive(it) }

    fun Float(name: String, description: String? = null): EventField<Float> = primitive(name, description) { JsonPrimitive(it) }

    fun <D : FieldListDescription> Object(name: String, factory: () -> D): ObjectEventField<D> = ObjectEventField(name, factory)

    private fun <T> primitive(name: String, description: String?, encode: (T) -> JsonElement): EventField<T> =
        object : EventField<T>(name, description) {
            override fun encode(value: T): JsonElement = if (value == null) JsonNull else encode(value)
        }
}
