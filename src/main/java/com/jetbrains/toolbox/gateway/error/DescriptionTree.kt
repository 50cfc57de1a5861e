/*
 * Sealed node types for error descriptions: plain text, code, bullet lists, and a labeled action
 * whose lambda returns a Boolean.
 */
package com.jetbrains.toolbox.gateway.error

public sealed interface DescriptionTree {
  public data class Text(public val text: String) : DescriptionTree

  public data class Code(public val text: String) : DescriptionTree

  public data class Bulletpoints(public val bulletpoints: List<String>) : DescriptionTree {
    /**
     * Vararg convenience constructor that copies the arguments into a List for the primary
     * constructor.
     */
    public constructor(vararg bulletpoints: String) : this(bulletpoints.toList())
  }

  public data class FixAction(public val text: String, public val action: () -> Boolean) : DescriptionTree
}
