/*
 * Offers typed properties over one private SharedPreferences file. Each getter reads straight from
 * the file and each setter writes through apply(), so nothing is cached in this class. Client and
 * the clients list are rebuilt from JSON on every read, so a caller gets a fresh copy and must
 * assign it back for any edit to persist. String keys that are absent read as an empty string,
 * except urlBase and customUrl, which read as null.
 */
package com.fenroLix.managers

import android.content.Context
import android.content.SharedPreferences
import com.fenroLix.datamodel.Client
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * SharedPreferences wrapper. Client and clients are stored as JSON; saving a client that carries
 * an auth_token also stores it as the session token (token), which the splash and the HTTP client
 * read on the next start.
 */
class PreferencesManager(context: Context) {

    /**
     * The file name is fixed, so every instance, whatever Context built it, works on the same
     * file.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Reads as an empty string when no token has been stored.
     */
    var token: String
        get() = preferences.getString(TOKEN, "") ?: ""
        set(value) = preferences.edit().putString(TOKEN, value).apply()

    /**
     * Deserialises on every read. With no stored JSON, fromJson(null) returns null and a new
     * default Client is returned instead.
     */
    var client: Client
        get() = gson.fromJson(preferences.getString(CLIENT, null), Client::class.java) ?: Client()
        set(value) {
            // A null or empty auth_token leaves the stored token unchanged, so saving a client
            // without a token never clears an existing session.
            value.auth_token?.takeIf { it.isNotEmpty() }?.let { token = it }
            preferences.edit().putString(CLIENT, gson.toJson(value)).apply()
        }

    /**
     * The TypeToken keeps the element type so the list holds Client objects rather than generic
     * maps, and missing JSON gives a new empty list.
     */
    var clients: ArrayList<Client>
        get() = gson.fromJson<ArrayList<Client>>(preferences.getString(CLIENTS, null), object : TypeToken<ArrayList<Client>>() {}.type) ?: arrayListOf()
        set(value) = preferences.edit().putString(CLIENTS, gson.toJson(value)).apply()

    var agrupationId: String
        get() = preferences.getString(AGRUPATION_ID, "") ?: ""
        set(value) = preferences.edit().putString(AGRUPATION_ID, value).apply()

    var agrupationPermalink: String
        get() = preferences.getString(AGRUPATION_PERMALINK, "") ?: ""
        set(value) = preferences.edit().putString(AGRUPATION_PERMALINK, value).apply()

    /**
     * Base URL of the backend; ApiServiceConexion uses it instead of its default when non-empty.
     */
    var urlBase: String?
        get() = preferences.getString(URL_BASE, null)
        set(value) = preferences.edit().putString(URL_BASE, value).apply()

    /**
     * Null when never set, unlike the non-null string properties, which fall back to an empty
     * string.
     */
    var customUrl: String?
        get() = preferences.getString(CUSTOM_URL, null)
        set(value) = preferences.edit().putString(CUSTOM_URL, value).apply()

    /**
     * Reads 0 when never set.
     */
    var typeUrl: Int
        get() = preferences.getInt(TYPE_URL, 0)
        set(value) = preferences.edit().putInt(TYPE_URL, value).apply()

    var avatarClient: String
        get() = preferences.getString(AVATAR_CLIENT, "") ?: ""
        set(value) = preferences.edit().putString(AVATAR_CLIENT, value).apply()

    var nameClient: String
        get() = preferences.getString(NAME_CLIENT, "") ?: ""
        set(value) = preferences.edit().putString(NAME_CLIENT, value).apply()

    var logoClient: String
        get() = preferences.getString(LOGO_CLIENT, "") ?: ""
        set(value) = preferences.edit().putString(LOGO_CLIENT, value).apply()

    var company: Boolean
        get() = preferences.getBoolean(COMPANY, false)
        set(value) = preferences.edit().putBoolean(COMPANY, value).apply()

    /**
     * The key is SELECTED_TAG followed by id, so each tag id gets its own flag. A null id makes
     * the key end in "null", and every null id then shares that one flag.
     */
    fun getSelectedTag(id: String?): Boolean = preferences.getBoolean(SELECTED_TAG + id, false)

    /**
     * Writes through apply(), so a getSelectedTag call right after this already sees the new
     * value.
     */
    fun setSelectedTag(id: String?, selected: Boolean) = preferences.edit().putBoolean(SELECTED_TAG + id, selected).apply()

    companion object {
        private const val PREFS_NAME = "fenrolix_preferences"
        private const val TOKEN = "token"
        private const val CLIENT = "client"
        private const val CLIENTS = "clients"
        private const val AGRUPATION_ID = "agrupation_id"
        private const val AGRUPATION_PERMALINK = "agrupation_permalink"
        private const val URL_BASE = "url_base"
        private const val CUSTOM_URL = "custom_url"
        private const val TYPE_URL = "type_url"
        private const val AVATAR_CLIENT = "avatar_client"
        private const val NAME_CLIENT = "name_client"
        private const val LOGO_CLIENT = "logo_client"
        private const val COMPANY = "company"
        // This is only a prefix; getSelectedTag and setSelectedTag append the tag id to build the
        // full key.
        private const val SELECTED_TAG = "selected_tag_"
    }
}
