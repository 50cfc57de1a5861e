// Stand-in for the AI gateway client library, written from the program's calls: who is calling.
package ai.grazie.model.auth

import kotlinx.serialization.Serializable

@Serializable
data class GrazieAgent(val name: String, val version: String)
