/*
 * Declares the dependency-injection wiring that registers the Toolbox application as a browser
 * native messaging host. Two file-writing registration strategies, one for Chrome and one for
 * Firefox, are built from shared manifest metadata. Per-OS registrar singletons then pair a
 * manifest path with a list of strategies. A manager built eagerly at startup collects those
 * registrars. Every registrar is bound to NativeMessagingHostRegistrar so that the collection can
 * find it.
 */
package com.jetbrains.toolbox.extension

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.creator.ChromeManifestCreator
import com.jetbrains.toolbox.extension.manifest.creator.FirefoxManifestCreator
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostManager
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostRegistrar
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostRegistrarImpl
import com.jetbrains.toolbox.extension.registration.strategy.CreateFileStrategy
import com.jetbrains.toolbox.extension.registration.strategy.RegistrationStrategy
import com.jetbrains.toolbox.extension.registration.strategy.UpdateRegistryStrategy
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

internal val extensionIntegrationModule = module {

    // Used as the manifest metadata id, the manifest file name and the registry key suffix, so all
    // three stay in step. On Mac the Chrome manifest becomes
    // localAppData/Google/Chrome/NativeMessagingHosts/com.jetbrains.toolbox.json.
    val applicationId = "com.jetbrains.toolbox"

    single {
        ManifestMetadataProvider(get(), applicationId)
    }

    // Chromium and Chrome on Mac share this single strategy instance, and so does Chrome on
    // Windows. The bind also exposes it to lookups of RegistrationStrategy alongside the Firefox
    // one.
    single(qualifier = named(CreateFile.Chrome)) {
        val manifestProvider = ChromeManifestCreator(
            manifestMetadataProvider = get(),
            settingsManager = get()
        )

        CreateFileStrategy(
            manifestCreator = manifestProvider,
            fileSystem = get()
        )
    }.bind<RegistrationStrategy>()

    single(qualifier = named(CreateFile.Firefox)) {
        CreateFileStrategy(
            manifestCreator = FirefoxManifestCreator(
                manifestMetadataProvider = get(),
                settingsManager = get()
            ),
            fileSystem = get()
        )
    }.bind<RegistrationStrategy>()

    // Os.current is evaluated when the module is defined, so only the current platform's
    // registrars are ever declared.
    when (Os.current) {
        Os.Mac -> {
            // On Mac, each registrar writes its manifest into a browser-specific folder under
            // localAppData and uses just the file strategy.
            single(qualifier = named("chrome-registrar")) {
                NativeMessagingHostRegistrarImpl(
                    nativeMessagingHostManifestPath = get<WellKnownPaths>().localAppData
                        .resolve("Google")
                        .resolve("Chrome")
                        .resolve("NativeMessagingHosts")
                        .resolve("${applicationId}.json"),
                    registrationStrategies = listOf(
                        get(qualifier = named(CreateFile.Chrome))
                    )
                )
            }.bind<NativeMessagingHostRegistrar>()

            // Chromium reads a different folder from Chrome but takes the same Chrome-format
            // manifest.
            single(qualifier = named("chromium-registrar")) {
                NativeMessagingHostRegistrarImpl(
                    nativeMessagingHostManifestPath = get<WellKnownPaths>().localAppData
                        .resolve("Chromium")
                        .resolve("NativeMessagingHosts")
                        .resolve("${applicationId}.json"),
                    registrationStrategies = listOf(
                        get(qualifier = named(CreateFile.Chrome))
                    )
                )
            }.bind<NativeMessagingHostRegistrar>()

            single(qualifier = named("firefox-registrar")) {
                NativeMessagingHostRegistrarImpl(
                    nativeMessagingHostManifestPath = get<WellKnownPaths>().localAppData
                        .resolve("Mozilla")
                        .resolve("NativeMessagingHosts")
                        .resolve("${applicationId}.json"),
                    registrationStrategies = listOf(
                        get(qualifier = named(CreateFile.Firefox))
                    )
                )
            }.bind<NativeMessagingHostRegistrar>()
        }

        // On Windows, manifests live under the Toolbox data folder, and a registry strategy runs
        // after the file strategy. The raw string keeps the backslashes literal while still
        // interpolating $applicationId, giving
        // Software\Google\Chrome\NativeMessagingHosts\com.jetbrains.toolbox.
        Os.Windows -> {
            single(qualifier = named("chrome-registrar")) {
                NativeMessagingHostRegistrarImpl(
                    nativeMessagingHostManifestPath = get<WellKnownPaths>().toolboxDataLocation
                        .resolve("extension-helper")
                        .resolve("chrome.json"),
                    registrationStrategies = listOf(
                        get(qualifier = named(CreateFile.Chrome)),
                        UpdateRegistryStrategy(
                            registry = get(),
                            registryKey = """Software\Google\Chrome\NativeMessagingHosts\$applicationId"""
                        )
                    )
                )
            }.bind<NativeMessagingHostRegistrar>()

            single(qualifier = named("firefox-registrar")) {
                NativeMessagingHostRegistrarImpl(
                    nativeMessagingHostManifestPath = get<WellKnownPaths>().toolboxDataLocation
                        .resolve("extension-helper")
                        .resolve("firefox.json"),
                    registrationStrategies = listOf(
                        get(qualifier = named(CreateFile.Firefox)),
                        UpdateRegistryStrategy(
                            registry = get(),
                            registryKey = """Software\Mozilla\NativeMessagingHosts\$applicationId"""
                        )
                    )
                )
            }.bind<NativeMessagingHostRegistrar>()
        }

        // No registrar is declared on Linux, so lookups of bound registrars find none there.
        Os.Linux -> Unit
    }

    // createdAtStart makes Koin build this manager, and everything it resolves, when the module is
    // loaded rather than on first use. getAll() gathers every definition bound to the requested
    // type, which is why each registrar above is declared with bind.
    single(createdAtStart = true) {
        NativeMessagingHostManager(
            getAll(),
            get(),
            get()
        )
    }
}
