package pro.zalvidor.claudectl.data.prefs

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrowserLocationStoreTest {
    private val scope = CoroutineScope(Dispatchers.IO)

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun theLastDirectoryIsRememberedPerWorkspaceAndForgotten() = runBlocking {
        val store = BrowserLocationStore(ApplicationProvider.getApplicationContext<Context>(), scope)
        suspend fun awaitDirectory(workspaceId: String, expected: String?) =
            withTimeout(5_000) { while (store.lastDirectory(workspaceId) != expected) delay(10) }

        store.remember("w1", "/srv/api/src")
        store.remember("w2", "/home/me")
        awaitDirectory("w1", "/srv/api/src")
        awaitDirectory("w2", "/home/me")

        store.forget("w1")
        awaitDirectory("w1", null)
        awaitDirectory("w2", "/home/me")
        assertNull(store.lastDirectory("w3"))
    }
}
