/*
 * Shows a tray or menubar icon on macOS, Linux and Windows, and routes clicks on it to the
 * supplied toggle and show callbacks. Construction launches initTray in the given scope. initTray
 * builds the icon for the current OS and publishes the resulting handle through pointerFlow, while
 * the emit helpers record success or failure in trayInitializationState. getLocation waits for
 * that handle and then asks the native side where the icon sits. hide removes the icon in a
 * different way on each platform.
 */
package com.jetbrains.toolbox.desktop.tray

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.threading.Primordial
import com.jetbrains.toolbox.desktop.threading.isEnvironmentHeadless
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.linux.image.DBusPixmap
import com.jetbrains.toolbox.linux.image.loadPixmap
import com.jetbrains.toolbox.linux.statusNotifier.registerStatusNotifierItem
import com.jetbrains.toolbox.macos.MacOsMenubarIconLocationCallback
import com.jetbrains.toolbox.macos.MacOsTrayIconCallback
import com.jetbrains.toolbox.macos.MacOsTrayIconMenuAction
import com.jetbrains.toolbox.macos.MacosInteropLibrary
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.win32.Win32InteropLibrary
import com.jetbrains.toolbox.win32.Win32TrayIconCallback
import com.jetbrains.toolbox.win32.Win32TrayIconLocationCallback
import com.jetbrains.toolbox.win32.Win32TrayIconMenuAction
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.awt.Toolkit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * On macOS and Windows a primary click calls toggle and a secondary click calls show, each with
 * the click point. On Linux, activation always calls show.
 */
class TrayIcon(
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val toggle: (Point) -> Unit,
    private val show: (Point) -> Unit,
    private val menuActions: List<ContextMenuItem> = emptyList(),
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Holds the registered StatusNotifierItem so that hideLinuxTray can close it. Null means
     * nothing is registered.
     */
    private val linuxTray = AtomicReference<AutoCloseable?>(null)
    /**
     * Starts as Pointer.NULL, which JNA defines as null, so nativePointer readers waiting for a
     * non-null value suspend until initTray assigns a handle.
     */
    private val pointerFlow: MutableStateFlow<Pointer?> = MutableStateFlow(Pointer.NULL)
    /**
     * Changed only by emitTrayInitializationSuccess and emitTrayInitializationFailure.
     */
    val trayInitializationState: MutableStateFlow<State> = MutableStateFlow(State.NON_INITIALIZED)

    internal val nativePointer: StateFlow<Pointer?>
        get() = pointerFlow

    /**
     * Creating the tray runs asynchronously, so the constructor returns before any icon exists.
     */
    init {
        coroutineScope.launch {
            initTray()
        }
    }

    private suspend fun initTray() {
        // Returning here publishes no pointer, so nativePointer stays null and
        // trayInitializationState stays NON_INITIALIZED.
        if (isEnvironmentHeadless()) {
            return
        }

        val trayIconPtr = when {
            Os.isMac() -> {
                Toolkit.getDefaultToolkit() // Load AWT before the native tray is created.
                // The native macOS calls, and the callbacks they register, are made on the
                // Primordial dispatcher.
                withContext(Dispatchers.Primordial) {
                    initMacOsTray()
                }
            }

            Os.isLinux() -> {
                initLinuxTray()
            }

            Os.isWindows() -> {
                withContext(Dispatchers.Primordial) {
                    initWindowsTray()
                }
            }

            else -> {
                // On other systems Pointer(0) is published and no state is emitted.
                // nativeTrayLocation treats Pointer(0) the same as null.
                Pointer(0)
            }
        }

        // Setting the value wakes any getLocation call blocked in first { it != null }.
        pointerFlow.value = trayIconPtr
    }

    /**
     * Neither the published pointer nor trayInitializationState is reset here. On Windows, the
     * removal is skipped while no pointer has been published yet.
     */
    fun hide() {
        if (isEnvironmentHeadless()) {
            return
        }

        if (Os.isMac()) {
            coroutineScope.launch(Dispatchers.Primordial) {
                MacosInteropLibrary.getInstance().hideTrayIcon()
            }
        } else if (Os.isLinux()) {
            hideLinuxTray()
        } else if (Os.isWindows()) {
            coroutineScope.launch(Dispatchers.Primordial) {
                nativePointer.value?.let { ptr -> Win32InteropLibrary.getInstance().removeTrayIcon(ptr) }
            }
        }
    }

    private fun initMacOsTray(): Pointer {
        // Each native callback is passed through NativeCallbackHolder.hold before it reaches the
        // library. The returned handle is then used to attach the menu items.
        val trayIconPtr = MacosInteropLibrary.getInstance().showTrayIcon(
            NativeCallbackHolder.hold(
                MacOsTrayIconCallback { x, y, isSecondary ->
                    statisticsManager.logger.log(
                        Fus.Counters.WindowManagement.trayIconAction,
                        FusEnums.TrayIconActions.SINGLE_CLICK
                    )
                    val trayWidgetShowLocation = Point(x.toInt(), y.toInt())
                    // A secondary click always shows the widget at the click point, while a
                    // primary click toggles it.
                    if (isSecondary) {
                        show(trayWidgetShowLocation)
                    } else {
                        toggle(trayWidgetShowLocation)
                    }
                }
            )
        )

        // Each ContextMenuItem is destructured into its name and callback. Items are inserted in
        // list order.
        menuActions.forEach { (name, callback) ->
            MacosInteropLibrary.getInstance().insertMenuItem(
                trayIconPtr,
                name,
                NativeCallbackHolder.hold(MacOsTrayIconMenuAction { callback() })
            )
        }

        emitTrayInitializationSuccess()

        return trayIconPtr
    }

    private fun initLinuxTray(): Pointer {
        try {
            val classLoader = Thread.currentThread().contextClassLoader
            // Icon resources that are missing are dropped by mapNotNull, so the list may hold
            // fewer than six pixmaps, or none.
            val trayIcons = listOf(16, 22, 24, 32, 48, 64)
                .mapNotNull { size ->
                    val path = "toolbox${size}.argb"
                    classLoader.getResourceAsStream(path)?.use { stream ->
                        DBusPixmap.loadPixmap(size, size, stream)
                    }
                }

            // runCatching covers registration failures, and the outer try covers failures while
            // loading pixmaps. Either failure emits FAILED.
            runCatching {
                val statusNotifierItem = registerStatusNotifierItem(
                    "JetBrains Toolbox",
                    trayIcons,
                    "toolbox-tray-color",
                    osIntegrationManager.installationPath.toString(),
                    { show(Point(it.x, it.y)) },
                    menuActions,
                )
                // An item that is already stored stays in place. Only the first successful
                // registration is kept for hideLinuxTray to close.
                if (linuxTray.compareAndSet(null, statusNotifierItem)) {
                    Logger.debug("Tray icon successfully registered")
                } else {
                    Logger.debug("Tray icon already registered")
                }
                Logger.info("Initialized StatusNotifierItem")
                emitTrayInitializationSuccess()
            }.onFailure { t ->
                Logger.error(t, "Failed to initialize StatusNotifierItem")
                emitTrayInitializationFailure()
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to create tray icon")
            emitTrayInitializationFailure()
        }

        // Linux has no native handle to return, so Pointer(0) is returned whether registration
        // succeeded or failed.
        return Pointer(0)
    }

    private fun hideLinuxTray() {
        // Atomically taking the item and clearing the field means a second hide call finds null
        // and closes nothing.
        val toClose = linuxTray.getAndUpdate { null }
        toClose?.also {
            Logger.debug("Unregistering StatusNotifierItem $it")
            it.close()
        }
    }

    private fun initWindowsTray(): Pointer {
        // Captured by the click callback, so the debounce state lives as long as this native
        // callback.
        var lastToggleTime = 0L
        val trayIconPtr = Win32InteropLibrary.getInstance().showTrayIcon(
            NativeCallbackHolder.hold(
                Win32TrayIconCallback { xPos: Int, yPos: Int, isSecondary: Boolean ->
                    statisticsManager.logger.log(
                        Fus.Counters.WindowManagement.trayIconAction,
                        FusEnums.TrayIconActions.SINGLE_CLICK
                    )

                    // A position of (0, 0) falls back to the computed show location, and to
                    // Point.zero if that is also null.
                    val trayWidgetShowLocation =
                        if (xPos == 0 && yPos == 0) calcTrayWidgetShowLocation() ?: Point.zero else Point(xPos, yPos)
                    if (isSecondary) {
                        show(trayWidgetShowLocation)
                    } else {
                        val now = System.currentTimeMillis()
                        // Debounces primary clicks only. Suppose a toggle runs at 1000 ms. A click
                        // at 1200 ms is skipped because 200 < 250. A click at 1300 ms passes
                        // because 300 ≥ 250. Skipped clicks do not move lastToggleTime.
                        if (now - lastToggleTime < 250L) {
                            Logger.info("Skipping repeated toggle request in ${now - lastToggleTime}ms")
                            return@Win32TrayIconCallback
                        }

                        lastToggleTime = now
                        toggle(trayWidgetShowLocation)
                    }
                }
            )
        )

        menuActions.forEach { (name, callback) ->
            Win32InteropLibrary.getInstance().addTrayMenuItem(
                trayIconPtr, WString(name), NativeCallbackHolder.hold(Win32TrayIconMenuAction { callback() })
            )
        }

        emitTrayInitializationSuccess()

        return trayIconPtr
    }

    suspend fun getLocation(): Point? {
        // Suspends until initTray publishes a handle, which may be Pointer(0).
        val pointer = nativePointer.first { it != null }
        val location = nativeTrayLocation(pointer)
        // Only macOS gets a retry. Elsewhere the first result, even null, is final.
        if (location != null || !Os.isMac()) return location

        // The macOS menubar icon may not be placed yet, so retry once after a short pause
        delay(100.milliseconds)
        // If the retry also yields null, the result is null.
        return nativeTrayLocation(pointer) ?: location
    }

    /**
     * Bridges a one-shot native callback into a suspend call. The coroutine resumes when the
     * library invokes the location callback, or straight away for a missing pointer or an
     * unsupported OS.
     */
    private suspend fun nativeTrayLocation(pointer: Pointer?): Point? = suspendCancellableCoroutine {
        if (pointer == null || pointer == Pointer(0)) {
            Logger.debug { "trayIconPtr is null, skipping tray location calculation" }
            it.resume(null)
            return@suspendCancellableCoroutine
        }

        if (Os.isMac()) {
            val lib = MacosInteropLibrary.getInstance()
            lib.withMenubarIconLocation(pointer, MacOsMenubarIconLocationCallback { x, y ->
                it.resume(Point(x.toInt(), y.toInt()))
            })
        } else if (Os.isWindows()) {
            val lib = Win32InteropLibrary.getInstance()
            lib.withTrayIconLocation(pointer, Win32TrayIconLocationCallback { x, y ->
                it.resume(Point(x, y))
            })
        } else {
            // Other platforms fall back to the computed show location
            it.resume(calcTrayWidgetShowLocation())
        }
    }

    /**
     * Sets the state unconditionally, so a later failure or success overwrites an earlier value.
     */
    private fun emitTrayInitializationSuccess() {
        trayInitializationState.update { State.INITIALIZED }
    }


    private fun emitTrayInitializationFailure() {
        trayInitializationState.update { State.FAILED }
    }

    /**
     * The state stays NON_INITIALIZED when the environment is headless or the OS is not one of the
     * three supported ones.
     */
    enum class State {
        INITIALIZED,
        NON_INITIALIZED,
        FAILED,
    }
}
