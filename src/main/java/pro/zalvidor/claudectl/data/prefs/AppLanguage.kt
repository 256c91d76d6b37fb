package pro.zalvidor.claudectl.data.prefs

/**
 * The UI language. [SYSTEM] means "follow the device locale"; the two explicit values carry
 * the locale tag to force, irrespective of the device language.
 */
enum class AppLanguage(val tag: String?) {
    /**
     * A null tag means no locale is forced, so the device language applies.
     */
    SYSTEM(null),
    RUSSIAN("ru"),
    ENGLISH("en"),
}
