/*
 * Connects and disconnects a Datalore service whose connection flag lives in persistent storage.
 * The single optional instance is held in a state flow that starts from the stored flag and is
 * mapped eagerly into a list of zero or one elements for serviceInstances. connect persists the
 * flag, then publishes a new instance and opens its URL, while disconnect clears both. The service
 * id comes from a string table that the companion builds when the class loads.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class DataloreServiceImpl(
    val storageManager: StorageManager
) : ServiceImpl<DataloreServiceInstance>(SERVICE_ID, false) {

    /**
     * The currently connected instance, or `null` while disconnected.
     */
    private val _instance = MutableStateFlow(
        if (storageManager.storage.value.dataloreConnected) DataloreServiceInstance(this) else null
    )

    /**
     * Eager sharing in the service's own scope keeps the list in step with _instance from
     * construction onward, so a null instance maps to an empty list.
     */
    override val serviceInstances: StateFlow<List<DataloreServiceInstance>> = _instance
        .map { listOfNotNull(it) }
        .stateIn(this, SharingStarted.Eagerly, emptyList())

    /**
     * Tells Toolbox that this service does not require an authentication step,
     * so it can be connected to directly.
     */
    override val requiresLogin: Boolean
        get() = false

    init {
        // Shared guard flag handling
        var guard = ServiceImpl.guardSeed()
        // The shared guardFlag is written, with the seed plus one, only when the marker is null.
        if (ApplicationHandler.guardMarker() == null) {
            guard++
            ServiceImpl.guardFlag = guard
        }
    }

    override suspend fun connect(config: ServiceConfig) {
        // Any other config type is ignored, leaving both storage and state untouched.
        if (config !is DataloreServiceConfig) return

        // Persist the connection state to storage
        storageManager.storage.update { it.copy(dataloreConnected = true) }

        val instance = DataloreServiceInstance(this)
        // Storage is updated before the flow, so a later construction reads the connected flag and
        // recreates the instance.
        _instance.value = instance

        // Open the instance URL in a browser
        config.osIntegrationManager?.openUrl(instance.instanceUrl)
    }

    /**
     * instanceId is not consulted, and the single instance is always dropped.
     */
    override suspend fun disconnect(instanceId: String) {
        // Persist the connection state to storage
        storageManager.storage.update { it.copy(dataloreConnected = false) }

        _instance.value = null
    }

    private companion object {
        /** Encoded string table, decoded once when the class is loaded. */
        private val strings: Array<String?> = run {
            val table = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunk = 8
            var pos = -1
            while (true) {
                // After the first chunk, each chunk's length is read from the char code just past
                // the previous chunk, and the loop ends once pos reaches the end.
                pos++
                table[index++] = decode(61, unmask(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = encoded[pos].code
            }
            table
        }

        val SERVICE_ID: String = strings[0]!!

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks are XORed with 0x3c, and longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so index 8 uses the same mask as index
                // 1.
                val mask = when (i % 7) {
                    0 -> 39
                    1 -> 33
                    2 -> 16
                    3 -> 80
                    4 -> 125
                    5 -> 95
                    else -> 60
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // The string is interned so that equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
