/*
 * Persists a LumiSession in private shared preferences under the keys token, name and trial. load
 * returns null until a token is stored, and clear removes every key.
 */
package br.com.drabevan.player.auth

import android.content.Context

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("lumi_session", Context.MODE_PRIVATE)

    fun load(): LumiSession? = prefs.getString("token", null)?.let {
        // A missing name falls back to "LUMI".
        LumiSession(it, prefs.getString("name", "LUMI") ?: "LUMI", prefs.getString("trial", null))
    }

    fun save(session: LumiSession) {
        prefs.edit()
            .putString("token", session.token)
            .putString("name", session.displayName)
            .putString("trial", session.trialEndsAt)
            .apply()
    }

    fun clear() = prefs.edit().clear().apply()
}
