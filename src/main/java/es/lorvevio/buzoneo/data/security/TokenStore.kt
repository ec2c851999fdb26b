package es.lorvevio.buzoneo.data.security

import android.content.Context
import es.lorvevio.buzoneo.data.remote.ApiClient
import es.lorvevio.buzoneo.data.remote.MobileUser
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Keeps the session (token and user, with its role, tenant and worker) and the remembered e-mail in
 * private preferences, so they survive restarts.
 */
class TokenStore(val context: Context) {
    private val prefs = context.getSharedPreferences("ig1_session", Context.MODE_PRIVATE)

    val token: String? get() = prefs.getString(KEY_TOKEN, null)

    val user: MobileUser? get() = prefs.getString(KEY_USER, null)?.let { ApiClient.json.decodeFromString(it) }

    /** Null when the user chose not to be remembered. */
    var rememberedEmail: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit().putString(KEY_EMAIL, value).apply()

    fun saveSession(token: String, user: MobileUser) =
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USER, ApiClient.json.encodeToString(user)).apply()

    fun saveUser(user: MobileUser) = prefs.edit().putString(KEY_USER, ApiClient.json.encodeToString(user)).apply()

    /** Drops token and user; the remembered e-mail stays. */
    fun clear() = prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER = "user"
        const val KEY_EMAIL = "remembered_email"
    }
}
