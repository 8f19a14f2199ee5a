/*
 * Stores the ThemeMode that HTTheme starts from, by enum name, in a private preferences file.
 */
package online.solnevel.client.ui

import android.content.Context

/**
 * Persists the user's theme-mode preference in SharedPreferences.
 */
internal object ThemePrefs {
    private const val PREFS = "ht_theme"
    private const val KEY = "mode"

    /**
     * A stored string that isn't a ThemeMode name makes valueOf throw; runCatching turns that into
     * SYSTEM.
     */
    fun load(context: Context): ThemeMode = runCatching {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        ThemeMode.valueOf(prefs.getString(KEY, "SYSTEM")!!)
    }.getOrDefault(ThemeMode.SYSTEM)

    fun save(context: Context, mode: ThemeMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, mode.name)
            .apply()
    }
}
