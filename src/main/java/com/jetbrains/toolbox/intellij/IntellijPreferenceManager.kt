package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.i18n.UIRegion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The preferences the program shares with the IDEs through [JavaPreferences]: the user's region
 * and the id of the signed-in account. Writes run on [coroutineScope], off the caller's thread.
 */
class IntellijPreferenceManager(private val coroutineScope: CoroutineScope) {
    private val mutableRegion = MutableStateFlow(readRegion())
    val region: StateFlow<UIRegion> = mutableRegion.asStateFlow()

    /** Re-reads the region, which an IDE may have changed. */
    fun refreshRegion() {
        mutableRegion.value = readRegion()
    }

    fun updateRegion(value: UIRegion) {
        mutableRegion.value = value
        coroutineScope.launch(Dispatchers.IO) { JavaPreferences.write("", REGION_KEY, value.name) }
    }

    /** Tells the IDEs which account is signed in; the token itself is not written to the preferences. */
    fun setIntelliJUserId(userId: String?, @Suppress("UNUSED_PARAMETER") idToken: String) {
        coroutineScope.launch(Dispatchers.IO) {
            if (userId != null) JavaPreferences.write("", USER_ID_KEY, userId) else JavaPreferences.remove("", USER_ID_KEY)
        }
    }

    fun removeIntelliJUserId() {
        coroutineScope.launch(Dispatchers.IO) { JavaPreferences.remove("", USER_ID_KEY) }
    }

    private fun readRegion(): UIRegion =
        JavaPreferences.read("", REGION_KEY)?.let { name -> UIRegion.entries.firstOrNull { it.name == name } }
            ?: UIRegion.NOT_SPECIFIED

    private companion object {
        const val REGION_KEY = "region"
        const val USER_ID_KEY = "user_id"
    }
}
