/*
 * Serializable data holding two string lists, hosts and dominates.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so decoding accepts input missing either key.
 */
@Serializable
data class Activation(
  val hosts: List<String> = kotlin.collections.emptyList<String>(),
  val dominates: List<String> = kotlin.collections.emptyList<String>(),
)
