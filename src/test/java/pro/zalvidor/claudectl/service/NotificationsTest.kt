package pro.zalvidor.claudectl.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pro.zalvidor.claudectl.ClaudeCtlApp
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.Agent
import pro.zalvidor.claudectl.agent.AgentStatus
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.testing.LoopbackHost
import pro.zalvidor.claudectl.testing.awaitWithMainLooper

/**
 * The foreground service and its notifications, with the app connected to the loopback host
 * through the server screen: the notification actions go through the receiver into the service.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val container get() = (context as ClaudeCtlApp).container
    private val profile = host.profile()
    private val dir = "t-notify-" + UUID.randomUUID().toString().take(8)
    private val started = mutableListOf<Agent>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var service: ServiceController<SshForegroundService>

    @Before
    fun connect() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { host.save(container, profile) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor { compose.onAllNodesWithText(profile.name).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(profile.name).performClick()
        compose.onNodeWithText(context.getString(R.string.action_connect)).performClick()
        waitFor { container.connectionManager.status.value.anyUsable }
        // The view model starts the service on connect; Robolectric leaves the starting to the test.
        val start = shadowOf(context).nextStartedService
        assertEquals(SshForegroundService::class.java.name, start.component?.className)
        service = Robolectric.buildService(SshForegroundService::class.java, start).create().startCommand(0, 1)
    }

    @After
    fun tearDown() {
        await {
            container.agentManager.stopAll()
            container.connectionManager.disconnectAll()
        }
        service.destroy()
        scenario.close()
        started.forEach { host.runAsUser("tmux kill-session -t '${it.tmuxSession}'") }
        host.runAsUser("rm -rf ~/$dir")
    }

    /** Waits for [condition] while the main looper runs what the app's threads post to it. */
    private fun waitFor(condition: () -> Boolean) = compose.awaitWithMainLooper(30_000, condition)

    /**
     * Runs [block] off the main thread while the main looper goes on: the view model holds the
     * managers' locks on it.
     */
    private fun <T> await(block: suspend () -> T): T {
        val job = container.scope.async { block() }
        waitFor { job.isCompleted }
        return runBlocking { job.await() }
    }

    private fun startAgent(prompt: String): Agent = await {
        val workspace = container.profileRepository.addWorkspace(profile.id, "~/$dir", AutoApproveLevel.OFF, "")!!
        container.agentManager.createDirectory(profile.id, workspace.path).getOrThrow()
        container.agentManager.start(profile, workspace, AutoApproveLevel.OFF, emptyList(), initialPrompt = prompt)
            .getOrThrow().also { started += it }
    }

    private fun posted(channel: String): Notification? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.channelId == channel }

    private fun awaitPosted(channel: String): Notification {
        waitFor { posted(channel) != null }
        return posted(channel)!!
    }

    /** Presses the notification's action: the broadcast reaches the receiver, which starts the service. */
    private fun press(notification: Notification, label: Int) {
        notification.actions.single { it.title == context.getString(label) }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        service.get().onStartCommand(shadowOf(context).nextStartedService, 0, 2)
    }

    /** Waits until the agent has no question left and is idle again. */
    private fun awaitAnswered(agent: Agent) = waitFor {
        container.agentManager.agentById(agent.id)!!.let { it.pendingPermission == null && it.status == AgentStatus.IDLE }
    }

    private fun exec(command: String) = await {
        container.connectionManager.connectionFor(profile.id)!!.exec(command).stdout
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Starts an agent on [prompt] and waits until its permission prompt shows in the app and in the shade. */
    private fun awaitPrompt(prompt: String, dialogTitle: Int): Pair<Agent, Notification> {
        val agent = startAgent(prompt)
        waitFor { shows(context.getString(dialogTitle)) }
        return agent to awaitPosted("permission")
    }

    /** The prompt is gone from the shade and from the app. */
    private fun assertWithdrawn(dialogTitle: Int) {
        assertNull(posted("permission"))
        compose.onNodeWithText(context.getString(dialogTitle)).assertDoesNotExist()
    }

    @Test
    fun allowOnThePermissionNotificationAnswersTheAgent() {
        val (agent, notification) = awaitPrompt("run: echo yes > allowed.txt", R.string.perm_request_title)
        press(notification, R.string.perm_allow_once)
        awaitAnswered(agent)
        assertEquals("yes\n", exec("cat ~/$dir/allowed.txt"))
        assertWithdrawn(R.string.perm_request_title)
    }

    @Test
    fun denyOnThePermissionNotificationRefusesAndIsAllThatAStopListedCommandOffers() {
        runBlocking { container.ruleRepository.add(profile.id, RuleKind.DENY, "touch denied") }
        val (agent, notification) = awaitPrompt("run: touch denied.txt", R.string.perm_stoplist_title)
        assertEquals(listOf(context.getString(R.string.perm_deny)), notification.actions.map { it.title })
        // A redraw (here after a resize) signals the prompt again, and the service posts it again: still Deny only.
        await { container.agentManager.resize(agent.id, 100, 30) }
        waitFor { posted("permission") !== notification }
        assertEquals(listOf(context.getString(R.string.perm_deny)), posted("permission")!!.actions.map { it.title })
        press(notification, R.string.perm_deny)
        awaitAnswered(agent)
        assertEquals("no\n", exec("test -e ~/$dir/denied.txt && echo yes || echo no"))
        assertWithdrawn(R.string.perm_stoplist_title)
    }

    @Test
    fun disconnectOnTheServiceNotificationEndsAgentsAndConnections() {
        startAgent("hello")
        press(awaitPosted(NotificationKind.SERVICE.channelId), R.string.action_disconnect)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(container.connectionManager.status.value.anyUsable)
        assertTrue(container.agentManager.agents.value.isEmpty())
    }

    @Test
    fun aFinishedAgentsNotificationOpensItsTerminal() {
        val agent = startAgent("are you there?")
        awaitPosted("agent_done").contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val open = generateSequence { shadowOf(context).nextStartedActivity }.last()
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
        // The agent's terminal: its name above its input line.
        waitFor { shows(context.getString(R.string.terminal_prompt_hint)) && shows(agent.name) }
    }
}
