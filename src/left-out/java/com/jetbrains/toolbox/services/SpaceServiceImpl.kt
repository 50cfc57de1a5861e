/*
 * Exposes Space accounts as a sorted, live list of service instances, and passes connect and
 * disconnect requests to the account provider. The list is built from the provider's account flow
 * and shared eagerly in this class's own scope, so it starts empty and updates whenever the
 * accounts change. Connecting first verifies the instance URL, then starts login with the URL the
 * verifier returns. The superclass argument and fusId both come from a string table that the
 * companion fills when the class loads.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

internal class SpaceServiceImpl(
    private val manager: SpaceAccountProvider,
    private val spaceInstanceVerifier: SpaceInstanceVerifier,
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
) : ServiceImpl<SpaceServiceInstance>(decodedStrings[1], true), SpaceService {

    /**
     * Each emission of accounts is wrapped and sorted by SpaceServiceInstance's own compareTo;
     * with Eagerly, collection starts at construction rather than on the first subscriber.
     */
    override val serviceInstances: StateFlow<List<SpaceServiceInstance>> = manager
        .accounts
        .map { list ->
            list.map { SpaceServiceInstance(it, this@SpaceServiceImpl) }
                .sortedWith(Comparator { first, second -> first.compareTo(second) })
        }
        .stateIn(this, SharingStarted.Eagerly, emptyList())

    override val fusId: String = decodedStrings[0]

    override val requiresLogin: Boolean
        get() = true

    override suspend fun connect(config: ServiceConfig) {
        // Any other config type is ignored without error, so nothing is verified and no login
        // starts.
        if(config !is SpaceServiceConfig) return

        // Login uses the URL the verifier returns, not the raw config value; if verify throws,
        // login is never started.
        val serverUrl = spaceInstanceVerifier.verify(config.instanceUrl)

        manager.initiateLogin(serverUrl)
    }

    override suspend fun disconnect(instanceId: String) {
        manager.logout(instanceId)
    }

    companion object {
        /**
         * Filled once in init below, before any instance exists; index 1 feeds the superclass
         * constructor and index 0 feeds fusId.
         */
        private val decodedStrings: Array<String>

        // Decodes the encrypted string table, read as two segments of length-prefixed chunks.
        init {
            val table = arrayOfNulls<String>(6)
            var index = 0
            var source = ""
            var length = source.length
            var chunkLength = 5
            var pos = -1
            var key = 15
            var lastSegment = false
            // Each pass decodes one chunk and reads the char after it as the next chunk's length;
            // when the first segment runs out, the second is loaded once with its own length and
            // key, and the loop ends after it.
            while (true) {
                pos++
                table[index++] = decodeChars(key, prepareChars(source.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = source[pos].code
                    continue
                }
                if (lastSegment) break
                source = ""
                length = source.length
                chunkLength = 7
                pos = -1
                key = 49
                lastSegment = true
            }
            // The cast relies on the loop having filled every one of the six slots.
            @Suppress("UNCHECKED_CAST")
            decodedStrings = table as Array<String>
        }

        private fun prepareChars(source: String): CharArray {
            val chars = source.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask cycles through seven values by position, and each is combined with the
                // segment key before the XOR.
                val mask = when (position % 7) {
                    0 -> 105
                    1 -> 23
                    2 -> 29
                    3 -> 114
                    4 -> 54
                    5 -> 15
                    else -> 11
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
