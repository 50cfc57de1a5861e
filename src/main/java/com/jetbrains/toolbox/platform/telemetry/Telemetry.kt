package com.jetbrains.toolbox.platform.telemetry

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/** Names an attribute of a span or an event. */
sealed class AttributeKey<T>(val name: String)

class StringKey(name: String) : AttributeKey<String>(name)

class LongKey(name: String) : AttributeKey<Long>(name)

class BooleanKey(name: String) : AttributeKey<Boolean>(name)

/** Takes attributes: `KEY(value)` inside a span or an event block. */
interface AttributeSink {
    fun <T> set(key: AttributeKey<T>, value: T)
}

context(sink: AttributeSink)
operator fun StringKey.invoke(value: Any?) = sink.set(this, value.toString())

context(sink: AttributeSink)
operator fun LongKey.invoke(value: Long) = sink.set(this, value)

context(sink: AttributeSink)
operator fun BooleanKey.invoke(value: Boolean) = sink.set(this, value)

/** What a running span records: attributes and named events. */
interface SpanDataSink : AttributeSink {
    fun event(name: String, attributes: AttributeSink.() -> Unit = {})
}

/** A finished span: its name, parent, timing, attributes and events. */
data class SpanRecord(
    val name: String,
    val parent: String?,
    val durationMs: Long,
    val attributes: Map<String, Any?>,
    val events: List<Pair<String, Map<String, Any?>>>,
    val failure: Throwable?,
)

/**
 * Collects spans: each finished span goes to [export] (the log by default). Put it into a scope's context so the
 * spans made in that scope are traced.
 */
class TracerContextElement(private val export: (SpanRecord) -> Unit = ::logSpan) : AbstractCoroutineContextElement(TracerContextElement) {
    companion object Key : CoroutineContext.Key<TracerContextElement>

    internal fun finish(record: SpanRecord) = export(record)
}

private fun logSpan(record: SpanRecord) {
    Logger.debug {
        "span ${record.name} (${record.durationMs} ms)" +
            (record.parent?.let { " in $it" } ?: "") +
            (if (record.attributes.isEmpty()) "" else " ${record.attributes}") +
            record.events.joinToString("") { " | ${it.first}${if (it.second.isEmpty()) "" else " ${it.second}"}" } +
            (record.failure?.let { " failed: $it" } ?: "")
    }
}

private class CurrentSpan(val name: String) : AbstractCoroutineContextElement(CurrentSpan) {
    companion object Key : CoroutineContext.Key<CurrentSpan>
}

private class RecordingSink : SpanDataSink {
    val attributes = LinkedHashMap<String, Any?>()
    val events = ArrayList<Pair<String, Map<String, Any?>>>()

    override fun <T> set(key: AttributeKey<T>, value: T) {
        synchronized(this) { attributes[key.name] = value }
    }

    override fun event(name: String, attributes: AttributeSink.() -> Unit) {
        val eventAttributes = LinkedHashMap<String, Any?>()
        object : AttributeSink {
            override fun <T> set(key: AttributeKey<T>, value: T) {
                eventAttributes[key.name] = value
            }
        }.attributes()
        synchronized(this) { events += name to eventAttributes }
    }
}

/** Runs [block] as a span named [name], nested in the span that is running, and records it when it ends. */
suspend fun <T> span(name: String, block: suspend SpanDataSink.(SpanDataSink) -> T): T {
    val context = currentCoroutineContext()
    val tracer = context[TracerContextElement]
    val parent = context[CurrentSpan]?.name
    val sink = RecordingSink()
    val start = TimeSource.Monotonic.markNow()
    var failure: Throwable? = null
    try {
        return withContext(CurrentSpan(name)) { sink.block(sink) }
    } catch (e: Throwable) {
        failure = e
        throw e
    } finally {
        tracer?.finish(
            SpanRecord(name, parent, start.elapsedNow().inWholeMilliseconds, sink.attributes.toMap(), sink.events.toList(), failure)
        )
    }
}

/** Launches [block] in a span named [name]; [block] also gets the scope of the span. */
fun CoroutineScope.spanLaunch(name: String, block: suspend SpanDataSink.(CoroutineScope) -> Unit): Job = launch {
    span(name) { coroutineScope { this@span.block(this) } }
}
