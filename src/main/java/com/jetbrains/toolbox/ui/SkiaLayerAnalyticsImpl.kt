/*
 * Turns Skiko's renderer and device lifecycle callbacks into FUS counter events sent through the
 * statistics manager's logger. renderer and device return inner objects that capture the Skiko
 * version, the OS id and the graphics API name, plus the device name for devices. Each callback on
 * those objects logs exactly one counter and fills in the captured values with a receiver lambda.
 * The inner classes reach statisticsManager through the enclosing instance, so every event goes to
 * the same logger.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.skiko.ExperimentalSkikoApi
import org.jetbrains.skiko.GraphicsApi
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.SkiaLayerAnalytics

class SkiaLayerAnalyticsImpl(private val statisticsManager: StatisticsManager): SkiaLayerAnalytics {

    @ExperimentalSkikoApi
    override fun renderer(skikoVersion: String, os: OS, api: GraphicsApi): SkiaLayerAnalytics.RendererAnalytics {
        // The OS and graphics API are reduced to strings here, so the inner object keeps only
        // plain text and no Skiko enum.
        return Renderer(skikoVersion, os.id, api.name)
    }

    @ExperimentalSkikoApi
    override fun device(
        skikoVersion: String,
        os: OS,
        api: GraphicsApi,
        deviceName: String?
    ): SkiaLayerAnalytics.DeviceAnalytics {
        // deviceName may be null and is passed through unchanged.
        return Device(skikoVersion, os.id, api.name, deviceName)
    }

    @ExperimentalSkikoApi
    private inner class Renderer(
        skikoVersion: String,
        os: String,
        graphicsApi: String
    ): SkiaLayerAnalytics.RendererAnalytics {

        /**
         * Built once per object and reused by both callbacks, so the init and device-chosen events
         * carry identical fields. On the left is the receiver's property; on the right is the
         * captured constructor parameter.
         */
        private val fillData : FusFieldDescriptions.SkiaAnalytics.() -> Unit =  {
            this.skikoVersion = skikoVersion
            this.os = os
            this.graphicsApi = graphicsApi
        }

        override fun init() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.rendererInit, fillData)
        }

        override fun deviceChosen() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.rendererDeviceChosen, fillData)
        }
    }

    @ExperimentalSkikoApi
    private inner class Device(
        skikoVersion: String,
        os: String,
        graphicsApi: String,
        deviceName: String?
    ): SkiaLayerAnalytics.DeviceAnalytics {

        /**
         * Same as the renderer's filler, with the possibly null deviceName added; all four device
         * events share it.
         */
        private val fillData: FusFieldDescriptions.SkiaAnalytics.() -> Unit = {
            this.skikoVersion = skikoVersion
            this.os = os
            this.graphicsApi = graphicsApi
            this.deviceName = deviceName
        }

        override fun init() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.deviceInit, fillData)
        }

        override fun contextInit() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.deviceContextInit, fillData)
        }

        override fun beforeFirstFrameRender() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.deviceBeforeFirstFrameRender, fillData )
        }

        override fun afterFirstFrameRender() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.deviceAfterFirstFrameRender, fillData)
        }
    }
}
