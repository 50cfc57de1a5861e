/*
 * Holds a URI split into its parts, with the query kept as an ordered list of decoded pairs, and
 * reassembles them into an encoded string. A builder is filled from a URI or string, where
 * parseQueryString decodes the raw query. It is then changed through the port setter or the set
 * operator. toString encodes each part on the way out, and build parses that text back into a URI.
 */
package com.jetbrains.toolbox

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

class URIBuilder {

    private var scheme: String? = null
    private var userInfo: String? = null
    private var host: String? = null

    /**
     * Any negative value collapses to -1, which means no port: setting -5 stores -1, and toString
     * then writes no ':port'.
     */
    var port: Int = -1
        set(value) {
            field = if (value < 0) {
                -1
            } else {
                value
            }
        }


    private var path: String? = null
    private var fragment: String? = null
    /**
     * Pairs stay decoded and in insertion order, and a null value means the name had no '='.
     */
    private val _queryParams: MutableList<Pair<String, String?>> = mutableListOf()

    constructor()

    constructor(string: String) : this(URI(string))

    constructor(uri: URI) {

        scheme = uri.scheme
        userInfo = uri.userInfo
        host = uri.host
        port = uri.port
        path = uri.path
        fragment = uri.fragment

        _queryParams.addAll(parseQueryString(uri.rawQuery))
    }

    /**
     * Every pair with this name is replaced by one pair appended at the end, so a replaced name
     * moves to the last position.
     */
    operator fun set(name: String, value: String?) {
        _queryParams.removeAll { it.first == name }
        _queryParams.add(name to value)
    }

    fun build(): URI = URI(toString())

    override fun toString(): String {
        val stringBuilder = StringBuilder()

        scheme?.let { stringBuilder.append("$it:") }

        host?.run {
            stringBuilder.append("//")
            userInfo?.let {
                stringBuilder
                    .append(URI(null, it, host, port, null, null, null).rawUserInfo)
                    .append('@')
            }

            // A host containing ':' and not already bracketed is bracketed so its colons are not
            // read as a port separator.
            if ((host ?: "").contains(':') && !(host ?: "").startsWith('[')) {
                stringBuilder.append("[${host}]")
            } else {
                stringBuilder.append(host)
            }
            // The port is written only inside the host block, so a port set without a host is
            // dropped from the output.
            if (port >= 0) stringBuilder.append(':').append(port)
        }

        path?.let { path ->
            val rawPath = URI(null, null, null, -1, path, null, null).rawPath
            // This joins a relative path to the authority: host example.com with path a/b gives
            // //example.com/a/b.
            if (rawPath.isNotEmpty() && !rawPath.startsWith('/') && host != null) stringBuilder.append('/')
            stringBuilder.append(rawPath)
        }

        if (_queryParams.isNotEmpty()) {
            stringBuilder.append('?')
            // Names and values are form-encoded, so a space becomes '+', and a null value writes
            // the bare name with no '='.
            _queryParams.joinTo(stringBuilder, "&") { (name, value) ->
                "${URLEncoder.encode(name, Charsets.UTF_8)}" + (value?.let { "=${URLEncoder.encode(it, Charsets.UTF_8)}" } ?: "")
            }
        }

        fragment?.let {
            stringBuilder.append('#').append(URI(null, null, null, null, it).rawFragment)
        }

        return stringBuilder.toString()
    }

    companion object {
        private fun parseQueryString(query: String?): List<Pair<String, String?>> {
            fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

            if (query.isNullOrEmpty()) {
                return emptyList()
            }
            // Each pair is split at its first '=' only: a=b=c gives a to b=c, a= gives a to an
            // empty string, and flag gives flag to null.
            return query.split('&').map {
                val decoded = it.indexOf('=')
                if (decoded >= 0) {
                    decode(it.substring(0, decoded)) to decode(it.substring(decoded + 1))
                } else {
                    decode(it) to null
                }
            }
        }
    }
}
