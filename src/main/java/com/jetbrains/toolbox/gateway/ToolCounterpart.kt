package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications

/**
 * Represents a counterpart (tool) that can be opened on the Toolbox App for a given [BuildNumber].
 */
sealed interface ToolCounterpart {
  /**
   * Build is not itself a ToolCounterpart; it only pairs the lookup inputs.
   */
  data class Build(
    val toolId: ToolId,
    val build: BuildNumber,
  )

  companion object {
    /**
     * Find compatible tool counterpart on the Toolbox App for the given [toolId] and [build]
     */
    fun compatibleToolCounterpart(toolId: ToolId, build: BuildNumber): ToolCounterpart {
      return compatibleToolCounterpart(Build(toolId, build))
    }

    /**
     * Find compatible tool counterpart on the Toolbox App for the given [build]
     */
    fun compatibleToolCounterpart(build: Build): ToolCounterpart {
      val wellKnownCounterpart = build.toolId
      return when (wellKnownCounterpart) {
        // Only the air id maps to Air; every other id, including unknown ones, falls back to
        // JBClient.
        WellKnownApplications.air -> Air(build.build)
        else -> JBClient(build.build)
      }
    }
  }

  /**
   * JetBrains Client tool counterpart.
   */
  data class JBClient(override val build: BuildNumber) : IntelliJToolCounterpart {
    override fun toString(): String {
      // The build part relies on BuildNumber's own toString.
      return "JBC-${build}"
    }
  }

  interface IntelliJToolCounterpart : ToolCounterpart {
    val build: BuildNumber

    companion object {
      /**
       * Creates a tool counterpart instance for the given IntelliJ IDE build.
       *
       * @param build The build number of the IDE
       * @return A [IntelliJToolCounterpart] representing the corresponding tool
       */
      fun create(build: BuildNumber): IntelliJToolCounterpart {
        // Always JBClient, whatever the build, because Air does not implement
        // IntelliJToolCounterpart.
        return JBClient(build)
      }
    }
  }

  data class Air(val build: BuildNumber) : ToolCounterpart
}
