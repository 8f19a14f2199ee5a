package online.solnevel.client.ui

/**
 * User's theme-mode preference. SYSTEM follows the OS dark-mode setting;
 * LIGHT and DARK override it.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
