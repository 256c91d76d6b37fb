package pro.zalvidor.claudectl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.zalvidor.claudectl.service.SshForegroundService
import pro.zalvidor.claudectl.ui.ClaudeCtlRoot
import pro.zalvidor.claudectl.ui.theme.ClaudeCtlTheme

/**
 * The one activity: the app's screens in the chosen theme. It tells the foreground service when
 * the app comes to the foreground and when it goes away, so the service can change its keepalive.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as ClaudeCtlApp).container
        setContent {
            val settings by container.settingsRepository.settings.collectAsStateWithLifecycle()
            ClaudeCtlTheme(settings.themeMode, settings.dynamicColor) {
                ClaudeCtlRoot(container, this)
            }
        }
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = SshForegroundService.notifyAppForeground(this@MainActivity, true)

            override fun onStop(owner: LifecycleOwner) = SshForegroundService.notifyAppForeground(this@MainActivity, false)
        })
    }
}
