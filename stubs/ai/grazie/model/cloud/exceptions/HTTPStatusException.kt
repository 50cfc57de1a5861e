// Stand-in for the AI gateway client library, written from the program's calls: the gateway answered
// with an HTTP error status.
package ai.grazie.model.cloud.exceptions

class HTTPStatusException(val status: Int, message: String) : RuntimeException("HTTP $status: $message")
