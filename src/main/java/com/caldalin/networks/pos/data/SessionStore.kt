/*
 * Keeps the session token in SharedPreferences, so a signed-in point stays signed in across
 * restarts.
 */
package com.caldalin.networks.pos.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The session token kept in SharedPreferences across restarts. */
class SessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pos_session", Context.MODE_PRIVATE)

    suspend fun token(): String? = withContext(Dispatchers.IO) { prefs.getString(KEY_TOKEN, null) }

    suspend fun save(token: String) {
        withContext(Dispatchers.IO) { prefs.edit().putString(KEY_TOKEN, token).commit() }
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) { prefs.edit().remove(KEY_TOKEN).commit() }
    }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
