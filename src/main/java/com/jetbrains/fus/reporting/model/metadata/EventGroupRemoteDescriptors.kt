/*
 * Serializable model describing event groups: the root holds a list of group descriptors, shared
 * rules, a version and three optional lists of RecorderValidationData. Each group carries an id,
 * build and version ranges, its own rules and per-event anonymized field sets. The classes hold no
 * logic. Properties with initial values may be absent from the input, and snake_case names stay as
 * written because they become the serialized keys.
 */
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.Serializable

@Serializable
class EventGroupRemoteDescriptors {
    @JvmField
    val groups = arrayListOf<EventGroupRemoteDescriptor>()
    @JvmField
    var rules: GroupRemoteRule? = null
    @JvmField
    var version: String? = null
    @JvmField
    var client_data: ArrayList<RecorderValidationData>? = null
    @JvmField
    var system_data: ArrayList<RecorderValidationData>? = null
    @JvmField
    var ids: ArrayList<RecorderValidationData>? = null

    @Serializable
    class EventGroupRemoteDescriptor {
        @JvmField
        var id: String? = null
        /**
         * Defaults to an empty list, but the nullable type lets an explicit null in the input
         * replace it.
         */
        @JvmField
        val builds: ArrayList<GroupBuildRange>? = arrayListOf()
        @JvmField
        val versions: ArrayList<GroupVersionRange>? = arrayListOf()
        @JvmField
        var rules: GroupRemoteRule? = null
        @JvmField
        val anonymized_fields: ArrayList<AnonymizedFields>? = arrayListOf()
    }


    @Serializable
    data class GroupRemoteRule(
        @JvmField var event_id: Set<String>? = null,
        @JvmField var event_data: Map<String, Set<String>>? = null,
        @JvmField var enums: Map<String, Set<String>>? = null,
        @JvmField var regexps: Map<String, String>? = null
    )

    @Serializable
    class GroupBuildRange {
        @JvmField
        var from: String? = null
        @JvmField
        var to: String? = null
    }

    @Serializable
    class GroupVersionRange {
        @JvmField
        var from: String? = null
        @JvmField
        var to: String? = null
    }

    @Serializable
    class AnonymizedFields {
        @JvmField
        var event: String? = null
        @JvmField
        val fields: HashSet<String>? = HashSet()
    }
}
