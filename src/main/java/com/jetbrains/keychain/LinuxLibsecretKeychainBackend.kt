/*
 * Stores and looks up passwords through libsecret, loaded with JNA, with entries keyed by a
 * service and an account attribute under one shared schema. Lookups always run synchronously;
 * stores run either synchronously or asynchronously, depending on whether a storage timeout was
 * configured. The asynchronous path suspends a coroutine until libsecret invokes a native
 * callback, and the caller blocks on it with a timeout. The attribute-name pointers and the schema
 * are created once and shared by every lookup and store.
 */
package com.jetbrains.keychain

import com.jetbrains.keychain.interop.gio.GAsyncReadyCallback
import com.jetbrains.keychain.interop.gio.GAsyncResult
import com.jetbrains.keychain.interop.GErrorByRef
import com.jetbrains.keychain.interop.gio.GObject
import com.jetbrains.keychain.interop.SecretLibrary
import com.jetbrains.keychain.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory

/**
 * Linux Secret Service (libsecret) backend.
 */
class LinuxLibsecretKeychainBackend internal constructor(
    private val defaultCredentialsStorageTimeout: Duration?,
) : KeychainBackend {
    private val logger = LoggerFactory.getLogger(LinuxLibsecretKeychainBackend::class.java)
    override val name = "linux-libsecret"

    // Holds pending native callbacks until libsecret calls them back.
    private val callbackSet: MutableSet<GAsyncReadyCallback> = java.util.Collections.synchronizedSet(mutableSetOf())

    // If libsecret cannot be loaded, the library stays null and the backend reports itself unavailable.
    private val library = try {
        Native.load("secret-1", SecretLibrary::class.java)
    }
    catch (t: Throwable) {
        logger.info("Failed to load libsecret: ${t.message}")
        null
    }

    /**
     * Availability is probed with a real lookup on every read, and any GError reports false. As a
     * result, each getPassword and setPassword call first performs this extra lookup.
     */
    override val isAvailable: Boolean
        get() {
            library ?: return false
            val (_, error) = tryGetPassword("", "")
            // A null GError gives a null message, so true is returned.
            return error.value?.message == null
        }

    override fun getPassword(service: String, account: String): String? {
        if (!isAvailable) return null
        return tryGetPassword(service, account).first
    }

    /**
     * Returns the looked-up password (null when none is found) paired with the GError holder, so
     * isAvailable can inspect the error while getPassword uses only the password.
     */
    private fun tryGetPassword(service: String, account: String): Pair<String?, GErrorByRef> =
        service.stringPointer().use { servicePointer ->
            account.stringPointer().use { accountPointer ->
                val error = GErrorByRef()
                // The variadic attributes are name/value pointer pairs ended by null. The non-null
                // assertion holds because both callers first check that library is non-null.
                val pw = library!!.secret_password_lookup_sync(
                    schema,
                    null,
                    error,
                    serverAttributeNamePointer, servicePointer,
                    userAttributeNamePointer, accountPointer,
                    null
                )
                error.value?.message?.let { error ->
                    logger.error("Could not get password: $error")
                }
                pw to error
            }
        }

    override fun setPassword(service: String, account: String, password: String) {
        if (!isAvailable) return

        // A configured timeout selects the asynchronous store bounded by that duration; without
        // one, the call may block for as long as libsecret takes.
        if (defaultCredentialsStorageTimeout != null) {
            storeNonBlocking(defaultCredentialsStorageTimeout, service, account, password)
        } else {
            storeBlocking(service, account, password)
        }
    }

    private fun storeNonBlocking(
        defaultCredentialsStorageTimeout: Duration,
        service: String,
        account: String,
        password: String
    ) {
        val result = runBlocking {
            withTimeoutOrNull(defaultCredentialsStorageTimeout) {
                setPasswordAsync(service, account, password)
            }
        }
        // setPasswordAsync returns Unit even when it bails out early, so null here means only that
        // the timeout expired. For example, with a 5-second timeout and no callback within 5
        // seconds, this throws.
        if (result == null) {
            throw GnomeKeychainIsNotResponding.credentialsStorageFailed()
        }
    }

    private fun storeBlocking(service: String, account: String, password: String) {
        service.stringPointer().use { servicePointer ->
            account.stringPointer().use { accountPointer ->
                password.stringPointer().use { passPointer ->
                    val storeError = GErrorByRef()
                    library?.secret_password_store_sync(
                        schema,
                        null,
                        servicePointer,
                        passPointer,
                        null,
                        storeError,
                        serverAttributeNamePointer,
                        servicePointer,
                        userAttributeNamePointer,
                        accountPointer,
                        null
                    )
                    // A failed synchronous store is only logged, and setPassword returns normally.
                    storeError.value?.message?.let { error ->
                        logger.error("Could not set password: $error")
                    }
                }
            }
        }
    }

    /**
     * Suspends until libsecret reports the result of the store. It resumes normally on success and
     * with GnomeKeychainCredentialsStorageFailure when a GError is set.
     */
    internal suspend fun setPasswordAsync(service: String, account: String, password: String) {
        if (library == null) {
            logger.error("Library was not initialized properly")
            return
        }
        suspendCancellableCoroutine {
            lateinit var callback: GAsyncReadyCallback
            callback = object : GAsyncReadyCallback {
                override fun invoke(source_object: GObject?, res: GAsyncResult, user_data: Pointer?) {
                    logger.debug("Received callback from libsecret.secret_password_store")
                    val error = GErrorByRef()
                    // The finish call must be made with this result to read the outcome and the
                    // error of the operation that the callback completes.
                    val success = library.secret_password_store_finish(res, error)
                    // Removing the callback before resuming means the set only ever holds
                    // callbacks whose store has not yet completed.
                    callbackSet.remove(callback)
                    if (error.value != null) {
                        it.resumeWithException(
                            GnomeKeychainCredentialsStorageFailure.credentialsStorageFailed(
                                error.value
                            )
                        )
                    }
                    else {
                        it.resume(success)
                    }
                }
            }
            // This runs when the waiting coroutine is cancelled, which is how the
            // withTimeoutOrNull expiry in storeNonBlocking shows up.
            it.invokeOnCancellation {
                logger.error("Storing credentials in Linux Libsecret timed out.")
            }
            // The callback is registered before the native call starts, so it is already held when
            // libsecret can first invoke it.
            callbackSet.add(callback)

            storePassword(service, account, password, library, callback)
        }
    }

    private fun storePassword(
        service: String,
        account: String,
        password: String,
        library: SecretLibrary,
        callback: GAsyncReadyCallback
    ) {
        // The string pointers are closed when these blocks exit, which happens right after
        // secret_password_store returns and before the callback runs.
        service.stringPointer().use { servicePointer ->
            account.stringPointer().use { accountPointer ->
                password.stringPointer().use { passPointer ->
                    logger.debug("Calling libsecret.secret_password_store")
                    library.secret_password_store(
                        schema,
                        null,
                        servicePointer,
                        passPointer,
                        null,
                        callback,
                        null,
                        serverAttributeNamePointer,
                        servicePointer,
                        userAttributeNamePointer,
                        accountPointer,
                        null
                    )
                }
            }
        }
    }

    /**
     * Created on first use and kept for the backend's lifetime, because every lookup, store and
     * the schema reuse these pointers.
     */
    private val serverAttributeNamePointer by lazy { "server".stringPointer() }

    private val userAttributeNamePointer by lazy { "user".stringPointer() }

    /**
     * Built lazily on first access, which comes only from paths that have already confirmed
     * library is non-null. The arguments are the schema name and flags, then attribute name/type
     * pairs ended by null.
     */
    private val schema by lazy {
        library!!.secret_schema_new(
            "org.gnome.keyring.NetworkPassword",
            2,
            serverAttributeNamePointer, 0,
            userAttributeNamePointer, 0,
            null
        )
    }
}
