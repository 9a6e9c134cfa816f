// A small stand-in for the FastSave library, written from the app's call sites.
package com.appizona.yehiahd.fastsave

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

/**
 * Key-value store over one SharedPreferences file. [init] must run first (the app's Application
 * class calls it); objects are stored as their Gson JSON text.
 */
class FastSave private constructor(private val preferences: SharedPreferences) {

    fun isKeyExists(key: String): Boolean = preferences.contains(key)

    /** Null when the key is absent. */
    fun getString(key: String): String? = preferences.getString(key, null)

    fun saveString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    /** False when the key is absent. */
    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun saveBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun saveObject(key: String, value: Any) = saveString(key, Gson().toJson(value))

    fun deleteValue(key: String) = preferences.edit().remove(key).apply()

    companion object {
        private lateinit var instance: FastSave

        @JvmStatic
        fun init(context: Context) {
            instance = FastSave(context.getSharedPreferences("FastSave", Context.MODE_PRIVATE))
        }

        @JvmStatic
        fun getInstance(): FastSave = instance
    }
}
