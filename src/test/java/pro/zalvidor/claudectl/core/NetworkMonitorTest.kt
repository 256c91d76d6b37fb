package pro.zalvidor.claudectl.core

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkMonitorTest {

    private fun capabilities(vararg capability: Int) =
        ShadowNetworkCapabilities.newInstance().also { caps -> capability.forEach { shadowOf(caps).addCapability(it) } }

    @Test
    fun onlineWhileAnyValidatedNetworkRemains() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val manager = shadowOf(connectivity)
        val internet = capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        manager.setNetworkCapabilities(connectivity.activeNetwork, internet)
        val monitor = NetworkMonitor(app)
        assertTrue(monitor.currentlyOnline())

        val seen = mutableListOf<Boolean>()
        val job = launch(Dispatchers.Unconfined) { monitor.isOnline.collect { seen += it } }
        val callback = manager.networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(7)
        val mobile = ShadowNetwork.newInstance(8)
        callback.onCapabilitiesChanged(wifi, internet)
        callback.onAvailable(wifi)
        callback.onAvailable(mobile)
        callback.onCapabilitiesChanged(mobile, validated)
        callback.onLost(wifi)
        assertEquals(listOf(true, false, true), seen)
        callback.onLost(mobile)
        assertEquals(listOf(true, false, true, false), seen)
        job.cancel()
    }
}
