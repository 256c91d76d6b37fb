package pro.zalvidor.claudectl.core

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import pro.zalvidor.claudectl.data.prefs.AppLanguage

/**
 * Converts between AppLanguage choices and the locale lists AppCompat applies.
 */
object LocaleController {

    /** BCP-47 tag to apply for the given choice; empty = follow the system language. */
    fun localeTags(language: AppLanguage): String = language.tag ?: ""

    fun localeList(language: AppLanguage): LocaleListCompat {
        // A null tag means follow the system. The empty list tells AppCompat to drop any
        // app-specific locale and use the system ones.
        val tag = language.tag ?: return LocaleListCompat.getEmptyLocaleList()
        return LocaleListCompat.forLanguageTags(tag)
            ?: LocaleListCompat.getEmptyLocaleList()
    }

    /** Applies the language app-wide. */
    fun apply(language: AppLanguage) {
        AppCompatDelegate.setApplicationLocales(localeList(language))
    }

    /** Maps a locale tag (by its first two letters) back to a selectable option. */
    fun fromTag(tag: String?): AppLanguage = when (tag?.lowercase()?.take(2)) {
        "ru" -> AppLanguage.RUSSIAN
        "en" -> AppLanguage.ENGLISH
        else -> AppLanguage.SYSTEM
    }
}
