package pro.zalvidor.claudectl.core

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.data.prefs.AppLanguage

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocaleControllerTest {

    @Test
    fun choiceIsAppliedAppWideAndSystemClearsIt() {
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        LocaleController.apply(AppLanguage.RUSSIAN)
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals(AppLanguage.RUSSIAN, LocaleController.fromTag(AppCompatDelegate.getApplicationLocales().toLanguageTags()))
        LocaleController.apply(AppLanguage.SYSTEM)
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
        assertEquals(AppLanguage.ENGLISH, LocaleController.fromTag("en-GB"))
        assertEquals(AppLanguage.SYSTEM, LocaleController.fromTag("de"))
    }
}
