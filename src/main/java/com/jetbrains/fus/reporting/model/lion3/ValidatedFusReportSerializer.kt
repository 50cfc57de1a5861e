/*
 * Converts ValidatedFusReport to and from a flat JSON object with keys product, device, recorder,
 * optional internal and records. Decoding reads required keys with non-null assertions, fills
 * defaults for the optional ones and then calls the constructor, whose check rejects empty
 * records. Each record goes through one shared ValidatedFusRecordSerializer, which in turn hands
 * events to LogEvent's serializer.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.common.jsonArray
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ValidatedFusReportSerializer : KSerializer<ValidatedFusReport> {
    /**
     * One instance is reused for every record in both directions; it keeps no per-call state.
     */
    private val recordSerializer = ValidatedFusRecordSerializer()
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport")

    @OptIn(ExperimentalSerializationApi::class)
    override fun deserialize(decoder: Decoder): ValidatedFusReport {
        val jsonDecoder = decoder as? JsonDecoder ?: throw IllegalArgumentException("JSON decoder expected")
        val jsonObject = jsonDecoder.decodeJsonElement().jsonObject
        // Product and device are required: a missing key throws NullPointerException.
        val product = jsonObject["product"]!!.jsonPrimitive.asString()
        val device = jsonObject["device"]!!.jsonPrimitive.asString()
        // An absent key falls back to "FUS", the same default as the constructor.
        val recorder = jsonObject["recorder"]?.jsonPrimitive?.asString() ?: "FUS"
        // An absent key leaves internal null; a value that isn't true or false throws.
        val internal = jsonObject["internal"]?.jsonPrimitive?.boolean
        val records = jsonObject["records"]!!.jsonArray.map {
            jsonDecoder.json.decodeFromJsonElement(recordSerializer, it)
        }
        // The constructor throws FusReportingEmptyReportValidationException when "records" is an
        // empty array.
        return ValidatedFusReport(product, device, recorder, internal, ArrayList(records))
    }

    override fun serialize(encoder: Encoder, value: ValidatedFusReport) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw IllegalArgumentException("JSON encoder expected")
        val jsonObject = buildJsonObject {
            put("product", JsonPrimitive(value.product))
            put("device", JsonPrimitive(value.device))
            // Recorder is always written, even when it equals the default.
            put("recorder", JsonPrimitive(value.recorder))
            // The key is left out when internal is null, and decoding reads a missing key back as
            // null, so a round trip keeps the value.
            value.internal?.let {
                put("internal", JsonPrimitive(it))
            }
            val recordsArray = value.records.map {
                jsonEncoder.json.encodeToJsonElement(recordSerializer, it)
            }.jsonArray()
            put("records", recordsArray)
        }
        // The object is written as a single JSON element, matching how deserialize reads it back.
        jsonEncoder.encodeJsonElement(jsonObject);
    }
}
