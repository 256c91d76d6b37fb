package pro.zalvidor.claudectl.testing

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/**
 * Waits for [condition] while the main looper runs what the app's threads post to it (the view
 * model's steps resume there). Compose's waitUntil alone runs it only when the condition looks at
 * the screen.
 */
fun ComposeTestRule.awaitWithMainLooper(timeoutMillis: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
