/*
 * Lists the choices that ClaudeCtlTheme maps to dark or light.
 */
package pro.zalvidor.claudectl.ui.theme

enum class ThemeMode { SYSTEM, DARK, LIGHT }
