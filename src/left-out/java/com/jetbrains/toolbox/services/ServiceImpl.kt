package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A base class for [Service] implementations.
 */
abstract class ServiceImpl<I : ServiceInstance>(
    /**
     * Identifier of this service; [update] only accepts info carrying the same id.
     */
    final override val id: String,
    open val allowsMultipleInstances: Boolean,
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
) : Service<I>, CoroutineScope {

    private val _info = MutableStateFlow(ServiceInfo(id = id))

    open val info: StateFlow<ServiceInfo> = _info.asStateFlow()

    open val fusId: String = id

    /**
     * Updates the service information.
     *
     * @param serviceInfo the service metadata
     * @return `true` if the id matched and the info was stored, `false` otherwise
     */
    override fun update(serviceInfo: ServiceInfo): Boolean {
        val isEqual = id == serviceInfo.id
        if (isEqual) {
            _info.value = serviceInfo
        }
        return isEqual
    }

    override fun toString() = _info.value.toString()

    companion object {
        /** Shared guard flag, zero until changed. */
        @JvmStatic
        var guardFlag: Int = 0

        /** Returns 98 while [guardFlag] is zero, otherwise 0. */
        @JvmStatic
        fun guardSeed(): Int {
            if (guardFlag == 0) {
                return 98
            }
            return 0
        }
    }
}
