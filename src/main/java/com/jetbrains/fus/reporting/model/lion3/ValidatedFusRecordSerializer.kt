/*
 * Converts one ValidatedFusRecord to and from a JSON object whose only key, "events", holds an
 * array of LogEvent values. Each event is handed to LogEvent's own serializer through the
 * surrounding Json instance, so that instance's settings apply to every event.
 * ValidatedFusReportSerializer uses it for each entry of a report's records.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.toolbox.common.jsonArray
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

@OptIn(ExperimentalSerializationApi::class)
internal class ValidatedFusRecordSerializer : KSerializer<ValidatedFusRecord> {
    /**
     * The descriptor lists no elements, because both directions build and read JSON elements by
     * hand instead of going through it.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord")

    @OptIn(ExperimentalSerializationApi::class)
    override fun deserialize(decoder: Decoder): ValidatedFusRecord {
        // Non-JSON formats fail here, so this serializer works only with kotlinx Json.
        val jsonDecoder = decoder as? JsonDecoder ?: throw IllegalArgumentException("JSON decoder expected")
        val jsonObject = jsonDecoder.decodeJsonElement().jsonObject
        // A missing "events" key throws NullPointerException, and a non-array value throws from
        // jsonArray; an empty array gives a record with no events.
        val events = jsonObject["events"]!!.jsonArray.map {
            jsonDecoder.json.decodeFromJsonElement(LogEvent.serializer(), it)
        }
        return ValidatedFusRecord(ArrayList(events))
    }

    override fun serialize(encoder: Encoder, value: ValidatedFusRecord) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw IllegalArgumentException("JSON encoder expected")
        // Events are encoded in list order, and the helper turns the resulting elements into a
        // JSON array.
        val eventsArray = value.events.map {
            jsonEncoder.json.encodeToJsonElement(LogEvent.serializer(), it)
        }.jsonArray()
        val jsonObject = buildJsonObject {
            put("events", eventsArray)
        }
        jsonEncoder.encodeJsonElement(jsonObject)
    }
}
