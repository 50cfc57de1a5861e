package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import org.koin.dsl.module

/** The course plugin a learning IDE needs: where it is unpacked and the oldest version that will do. */
data class PluginInfo(
    val pluginId: PluginId,
    val pluginDir: String,
    val minRequiredVersion: BuildNumber,
    val channel: String? = null,
)

val educationalModule = module {
    single { EducationalToolManager(get(), get(), get()) }
}
