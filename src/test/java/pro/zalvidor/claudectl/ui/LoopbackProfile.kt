package pro.zalvidor.claudectl.ui

import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import pro.zalvidor.claudectl.ClaudeCtlApp
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.testing.LoopbackHost

/**
 * What a person did before opening the app: a saved password profile for the loopback host, its
 * host key trusted and the connection up, all through the app's container. The outer rule around
 * the activity, so the app starts with the profile in place. [startAgent] adds a workspace in a
 * fresh folder with an agent of the stand-in CLI.
 */
class LoopbackProfile(private val host: LoopbackHost) : ExternalResource() {
    val profile = host.profile()
    val container: AppContainer get() = ApplicationProvider.getApplicationContext<ClaudeCtlApp>().container
    private val folder = "~/t-loopback-" + UUID.randomUUID().toString().take(8)

    override fun before() = runBlocking {
        host.save(container, profile)
        container.connectionManager.connect(profile)
    }

    override fun after() = runBlocking {
        container.agentManager.stopAll()
        runCatching { container.connectionManager.connectionFor(profile.id)?.exec("rm -rf $folder") }
        container.connectionManager.disconnectAll()
    }

    fun startAgent(): Agent = runBlocking {
        val path = container.agentManager.createDirectory(profile.id, folder).getOrThrow()
        val workspace = container.profileRepository.addWorkspace(profile.id, path, AutoApproveLevel.OFF, "")!!
        container.agentManager.start(profile, workspace, AutoApproveLevel.OFF, emptyList()).getOrThrow()
    }
}
