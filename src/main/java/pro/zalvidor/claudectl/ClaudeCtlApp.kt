package pro.zalvidor.claudectl

import android.app.Application
import java.security.Security
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.bouncycastle.jce.provider.BouncyCastleProvider
import pro.zalvidor.claudectl.core.LocaleController
import pro.zalvidor.claudectl.di.AppContainer

/**
 * Application entry point. Builds the [AppContainer] and applies the chosen UI language whenever
 * it changes.
 */
class ClaudeCtlApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Runs before the container is built, so provider lookups made while constructing it
        // already find the full provider.
        installBouncyCastle()
        container = AppContainer(this)
        container.notifier.createChannels()
        observeLanguage()
    }

    /** Only an emulated process (Robolectric) ends its application; the container's work ends with it. */
    override fun onTerminate() {
        container.scope.cancel()
        super.onTerminate()
    }

    /**
     * Registers the full BouncyCastle provider at the highest priority, in place of any provider
     * already registered as "BC".
     */
    private fun installBouncyCastle() {
        // Remove the existing "BC" provider and install the full one in its place.
        Security.removeProvider("BC")
        // Position 1 makes it the first choice for lookups that name no provider.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    private fun observeLanguage() {
        // The distinctUntilChanged below means a settings change that keeps the language does not
        // re-apply the locale.
        container.scope.launch {
            container.settingsRepository.settings
                .map { it.language }
                .distinctUntilChanged()
                .collect { lang -> LocaleController.apply(lang) }
        }
    }
}
