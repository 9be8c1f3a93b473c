package com.galretix.galretix360

import android.content.Context

/**
 * Keeps the chosen language in the prefs that the activity and ForegroundService share. Until a
 * choice is stored, the texts are Lithuanian.
 */
object AppLanguageStore {
    private const val PREFS_NAME = "CameraPrefs"
    private const val KEY_LANGUAGE = "app_language"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun get(context: Context): AppLanguage {
        val stored = prefs(context).getString(KEY_LANGUAGE, null)
        return AppLanguage.entries.firstOrNull { it.name == stored } ?: AppLanguage.LT
    }

    fun isChosen(context: Context): Boolean = prefs(context).contains(KEY_LANGUAGE)

    fun set(context: Context, language: AppLanguage) {
        prefs(context).edit().putString(KEY_LANGUAGE, language.name).apply()
    }
}
