/*
 * Keeps the server base URL and the theme choice in SharedPreferences and publishes each as a
 * StateFlow.
 */
package com.caldalin.networks.pos.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** App settings kept in SharedPreferences; each flow emits the stored value and every change. */
class SettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pos_settings", Context.MODE_PRIVATE)

    private val _baseUrl = MutableStateFlow(prefs.getString(KEY_BASE_URL, null))
    private val _themeMode = MutableStateFlow(prefs.getString(KEY_THEME, null) ?: "system")

    /** The server base URL last resolved; null until one was stored. */
    val baseUrl: StateFlow<String?> = _baseUrl.asStateFlow()

    /** "system", "light" or "dark". */
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    suspend fun setBaseUrl(value: String) {
        withContext(Dispatchers.IO) { prefs.edit().putString(KEY_BASE_URL, value).commit() }
        _baseUrl.value = value
    }

    suspend fun setTheme(value: String) {
        withContext(Dispatchers.IO) { prefs.edit().putString(KEY_THEME, value).commit() }
        _themeMode.value = value
    }

    private companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_THEME = "theme_mode"
    }
}
