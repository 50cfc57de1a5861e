// Stand-in for the AI gateway client library, written from the program's calls: the token (and
// calling agent) sent with each gateway request.
package ai.grazie.model.auth.v5

import ai.grazie.model.auth.GrazieAgent

data class AuthData(val token: String, val agent: GrazieAgent? = null)
