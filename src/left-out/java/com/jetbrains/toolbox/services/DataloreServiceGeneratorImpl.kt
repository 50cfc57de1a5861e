/*
 * Keeps at most one hidden, login-free Datalore service instance, tied to a connected flag in
 * shared storage. The connected flag is set by connect and cleared by disconnect, so the storage
 * and the instance flow change together. serviceInstances is derived from the instance flow, so
 * subscribers see either an empty list or a one-element list.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class DataloreServiceGeneratorImpl(
    private val storageManager: StorageManager,
    private val urlHandler: UrlHandler
) : ServiceGeneratorImpl<DataloreServiceInstance>(
    "Datalore",
    requiresLogin = false,
    hidden = true
) {
    /**
     * The starting value comes from the stored flag, so the instance list matches storage as soon
     * as the object is built.
     */
    private val _instance =
        MutableStateFlow(
            if (storageManager.storage.value.dataloreConnected) DataloreServiceInstance(this)
            else null
        )

    /**
     * Null becomes an empty list, and an instance becomes a one-element list.
     */
    override val serviceInstances: StateFlow<List<DataloreServiceInstance>> =
        _instance.mapState { listOfNotNull(it) }

    override val requiresLogin: Boolean
        get() = false

    override suspend fun connect(config: ServiceConfig) {
        // Any other config type is ignored, so nothing is stored, no instance is created and no
        // page is opened.
        if (config !is DataloreServiceConfig) return

        storageManager.storage.update { it.copy(dataloreConnected = true) }

        val instance = DataloreServiceInstance(this)
        _instance.value = instance

        val url =
            "https://www.toolbox-vendor.example/datalore?utm_source=product&utm_medium=link&utm_campaign=TBA"
        urlHandler.openUrl(url)
    }

    /**
     * The instanceId is not checked, because there is at most one instance to clear.
     */
    override suspend fun disconnect(instanceId: String) {
        storageManager.storage.update { it.copy(dataloreConnected = false) }
        _instance.value = null
    }

    companion object
}
