/*
 * Drives the server screens, the profile form, connecting, host-key trust, biometric prompts,
 * workspaces and agents end to end from MainActivity under Robolectric, against a loopback SSH
 * host that the whole class shares. Each test moves through the UI with a few helpers: click waits
 * for a text and then taps its first match, tap moves the clock ahead and scrolls before it
 * clicks, and waitFor turns a timeout into an AssertionError that carries the app's last log
 * lines. Most tests then read back through the app's container (profile, known-host and rule
 * repositories, the connection and agent managers) to check that the UI's actions reached storage.
 * Because the host outlives each test, folders and paths on it take random names and are removed
 * at the end.
 */
package pro.zalvidor.claudectl.ui

import android.app.Activity
import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog
import pro.zalvidor.claudectl.ClaudeCtlApp
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.autoapprove.StopList
import pro.zalvidor.claudectl.core.AppLog
import pro.zalvidor.claudectl.data.repo.RuleRepository
import pro.zalvidor.claudectl.domain.AccessMethod
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.homepc.HomePcSetup
import pro.zalvidor.claudectl.stubs.keystore.AndroidKeyStoreStub
import pro.zalvidor.claudectl.testing.LoopbackHost
import pro.zalvidor.claudectl.testing.awaitWithMainLooper

/** The servers list, the profile form, connecting and known hosts, driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ServersAndProfilesTest {
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    /**
     * Each test gets its own activity rule, so the activity launches fresh every time.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * The container is read from the running activity's application, so assertions see the same
     * repositories the screens write to.
     */
    private val container get() = (app.activity.application as ClaudeCtlApp).container
    /**
     * hostPort is the key under which known hosts are stored and listed, and it is what the
     * known-host assertions compare against.
     */
    private val hostPort get() = host.hostPort

    /**
     * With no args the plain getString is used; with args the placeholders are filled, e.g.
     * text(R.string.server_agents_of_limit, 0, 5).
     */
    private fun text(id: Int, vararg args: Any): String =
        if (args.isEmpty()) app.activity.getString(id) else app.activity.getString(id, *args)

    private fun click(text: String) {
        // Waits up to 20 s for any node with exactly this text.
        waitFor(text)
        // The first match is taken because the same text can stand on several nodes at once.
        tap(app.onAllNodesWithText(text).onFirst())
    }

    /** Taps [node], brought into view where it scrolls, once a notice ("Saved") left the screen's foot. */
    private fun tap(node: SemanticsNodeInteraction) {
        // Moves the Compose clock 5 s ahead so that the notice has time to go before the tap.
        app.mainClock.advanceTimeBy(5_000)
        // Scrolling fails for a node outside any scrollable container; the failure is ignored and
        // the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Substring matching is for texts that are known only in part, such as a format string cut at
     * its first placeholder.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        waitFor(hasText(text, substring = substring))

    /** On a timeout, what the app logged last says why (`.ci/run` prints the `app log:` lines). */
    private fun waitFor(matcher: SemanticsMatcher) = try {
        // The wait polls until at least one node matches and gives up after 20 s.
        app.waitUntil(timeoutMillis = 20_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: ComposeTimeoutException) {
        // Takes the last 10 entries under AppLog.TAG, one per line, each with its throwable when
        // there is one.
        val log = ShadowLog.getLogsForTag(AppLog.TAG).takeLast(10).joinToString("") { "\napp log: ${it.msg} ${it.throwable ?: ""}" }
        // The timeout is kept as the cause, so the original stack trace is still there.
        throw AssertionError("${matcher.description} did not show$log", timeout)
    }

    /** Waits until the screen's list holds a row that [matcher] finds, scrolled into view. */
    private fun waitInList(matcher: SemanticsMatcher) = app.waitUntil(timeoutMillis = 20_000) {
        // A failed scroll, whether the row is missing or the list is not yet composed, becomes
        // false, and waitUntil tries again; onNode also fails while the screen has zero or several
        // scrollable lists.
        runCatching { app.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    /**
     * Back goes through the dispatcher on the UI thread, the same path a system back press takes.
     */
    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    /** The profile form's text fields in their order: name, host, port, user, then password. */
    private fun field(index: Int) = app.onAllNodes(hasSetTextAction())[index].performScrollTo()

    /** The biometric prompt comes up over the activity after a short delay of its own. */
    private fun waitForPrompt() = app.waitUntil(timeoutMillis = 20_000) {
        // The main looper runs 1 s ahead on each poll, so the prompt's own delayed post can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ShadowBiometricPrompt.getCurrentPrompt() != null
    }

    /**
     * Runs before each test body.
     */
    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    /** The first-run path to a new server profile for the loopback host: onboarding, then the form. */
    private fun addLoopbackProfile(name: String) {
        // Continue on onboarding opens the new-profile form.
        click(text(R.string.action_continue))
        fillLoopbackProfile(name)
    }

    /**
     * Fills the open profile form for the loopback host (password login unless [key] is given,
     * biometrics as [biometrics]) and saves it.
     */
    private fun fillLoopbackProfile(name: String, biometrics: Boolean = false, key: File? = null, port: Int = host.port) {
        // Replacement clears whatever a field already holds, such as a prefilled value, before
        // typing.
        field(0).performTextReplacement(name)
        field(1).performTextReplacement(host.host)
        field(2).performTextReplacement(port.toString())
        field(3).performTextReplacement(host.user)
        if (key == null) {
            // Choosing password login is what shows the password field at index 4.
            app.onAllNodesWithText(text(R.string.profile_auth_password)).onFirst().performScrollTo().performClick()
            field(4).performTextReplacement(host.password)
        } else {
            importKey(key)
            // The file is read in the background; the form names the key once it has it.
            waitFor(key.name)
        }
        // Tapping the second toggle turns biometrics off, so the form starts with it on.
        if (!biometrics) tap(app.onAllNodes(isToggleable())[1])
        app.onNodeWithText(text(R.string.action_save)).performScrollTo().performClick()
        // The card is told apart from the form's name field, which holds the same text but accepts
        // input.
        waitForCard(name)
        // The save lands in steps (profile, credentials, default rules); the rules come last.
        val rules = StopList.DEFAULT_PATTERNS.size + RuleRepository.DEFAULT_ALLOW.size
        // Polls the database until the new profile has all its default rules; single() requires
        // exactly one profile with this name.
        app.awaitWithMainLooper {
            runBlocking {
                val profile = container.profileRepository.observeProfiles().first().single { it.name == name }
                // The count must be equal to the sum, e.g. 3 stop patterns and 2 default allows
                // make 5 rules.
                container.database.rules().countFor(profile.id) == rules
            }
        }
    }

    /** Waits until the servers list shows the card of [name]. */
    private fun waitForCard(name: String) = waitFor(hasText(name) and hasClickAction() and !hasSetTextAction())

    /** Picks [file] in the document picker that the form's "From file" opens. */
    private fun importKey(file: File) {
        // From file starts a document picker for a result.
        app.onNodeWithText(text(R.string.profile_key_from_file)).performScrollTo().performClick()
        val activity = shadowOf(app.activity)
        // Robolectric records the picker's intent rather than showing it, and this takes that
        // request.
        val request = activity.nextStartedActivityForResult
        // Answers the request with RESULT_OK and a file Uri, as if that file had been chosen.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets Compose settle after the result comes back.
        app.waitForIdle()
    }

    /**
     * Opens the server [name] and connects, trusting the loopback host's key when asked; with
     * [fingerprint] each try passes the biometric prompt first.
     */
    private fun connectTrusting(name: String, fingerprint: Boolean = false) {
        click(name)
        click(text(R.string.action_connect))
        // The first prompt comes before the connect starts.
        if (fingerprint) passBiometricPrompt()
        // Trusting the host key starts the connect again, which is why a second prompt follows.
        click(text(R.string.hostkey_trust))
        if (fingerprint) passBiometricPrompt()
        // Disconnect appears only once the connection is up.
        waitFor(text(R.string.action_disconnect))
    }

    private fun passBiometricPrompt() {
        waitForPrompt()
        // Ends the shown prompt as a successful authentication.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    @Test
    fun addProfileProbeItAndConnectTrustingItsKeyThenDisconnect() {
        click(text(R.string.action_continue))
        // Probing needs only host and port, so the other fields are left empty.
        field(1).performTextReplacement(host.host)
        field(2).performTextReplacement(host.port.toString())
        click(text(R.string.probe_check))
        // probe_reachable has a placeholder, so only its text before the first % is searched for.
        waitFor(text(R.string.probe_reachable).substringBefore("%"), substring = true)
        // An access method that opens the SSH port to the internet is warned about.
        click("DDNS")
        waitFor(text(R.string.profile_ddns_warning_body))

        fillLoopbackProfile("loopback")
        connectTrusting("loopback")
        // After trusting, exactly one known host is stored: the loopback one.
        assertEquals(listOf(hostPort), runBlocking { container.knownHostRepository.all() }.map { it.hostPort })
        // The DDNS choice survives the later form filling and saving.
        assertEquals(AccessMethod.DDNS, runBlocking { container.profileRepository.observeProfiles().first() }.single().accessMethod)

        // The servers list shows the state, the agents against the limit and the host's load.
        back()
        waitFor(text(R.string.server_status_connected))
        // "0 of 5" means no agents against a limit of 5.
        app.onNodeWithText(text(R.string.server_agents_of_limit, 0, 5)).assertExists()
        // The load is read every 10 s while the list shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor(text(R.string.server_load_cpu))
        app.onNodeWithText(text(R.string.server_load_ram)).assertExists()
        app.onNodeWithText(text(R.string.server_load_disk)).assertExists()

        click("loopback")
        click(text(R.string.action_disconnect))
        // Connect comes back once the session is closed.
        waitFor(text(R.string.action_connect))
    }

    @Test
    fun aKeyFileIsCheckedOnImportAndItsBiometricProfileConnects() {
        // A random folder under the temp dir keeps parallel runs apart.
        val dir = File(System.getProperty("java.io.tmpdir"), "t-servers-${UUID.randomUUID()}").apply { mkdirs() }
        // The public key is written as its parts joined by spaces, and importing it must show the
        // public-key error.
        val publicKey = File(dir, "loopback.pub").apply { writeText(host.hostKey.joinToString(" ")) }
        val privateKey = File(dir, "loopback_ed25519").apply { writeBytes(host.key("KEY")) }
        click(text(R.string.action_continue))
        importKey(publicKey)
        waitFor(text(R.string.profile_key_err_public))

        // This time the private key is imported and biometrics stay on.
        fillLoopbackProfile("keyed", biometrics = true, key = privateKey)
        connectTrusting("keyed", fingerprint = true)
        val repo = container.profileRepository
        val saved = runBlocking { repo.observeProfiles().first().single() }
        // With biometrics on, the saved key envelope is bound to user authentication.
        assertTrue(runBlocking { repo.keyEnvelope(saved.id) }!!.authBound)
        // The folder is deleted only when the assertions pass.
        dir.deleteRecursively()
    }

    @Test
    fun aCancelledFingerprintDropsTheConnectAndWithoutASensorNoneIsAsked() {
        // Accepting the host key beforehand skips the trust dialog, so the first thing connect
        // shows is the prompt.
        runBlocking { container.knownHostRepository.accept(hostPort, host.hostKey[0], host.hostKey[1]) }
        click(text(R.string.action_continue))
        fillLoopbackProfile("bio", biometrics = true)
        click("bio")
        click(text(R.string.action_connect))
        waitForPrompt()
        // The user cancels the prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        app.waitForIdle()
        // No connection became usable after the cancel.
        assertTrue(container.connectionManager.status.value.usableIds.isEmpty())

        val sensor = app.activity.getSystemService(BiometricManager::class.java)
        // The shadow reports that biometrics cannot authenticate.
        Shadow.extract<ShadowBiometricManager>(sensor).setCanAuthenticate(false)
        // Without a usable sensor, connect goes ahead with no prompt.
        click(text(R.string.action_connect))
        waitFor(text(R.string.action_disconnect))
        // Confirms that no prompt was shown for this try.
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun aChangedHostKeyIsBlockedAndLeadsToKnownHosts() {
        val (type, other) = host.changedHostKey
        // A different key is stored for the same host and port, so the host's real key fails to
        // match.
        runBlocking { container.knownHostRepository.accept(hostPort, type, other) }
        addLoopbackProfile("changed")
        click("changed")
        click(text(R.string.action_connect))
        // The blocking dialog names the host and port.
        waitFor(text(R.string.hostkey_changed_body, hostPort))
        click(text(R.string.action_understood))
        // Understood leads to known hosts, which lists the entry.
        waitFor(hostPort)
        // The mismatched entry is neither replaced nor duplicated.
        assertEquals(1, runBlocking { container.knownHostRepository.all() }.size)
        back()
        // The card keeps the changed-key state and still offers Connect.
        waitFor(text(R.string.server_status_hostkey_changed))
        app.onNodeWithText(text(R.string.action_connect)).assertExists()
    }

    @Test
    fun editAProfileKeepingItsPassword() {
        addLoopbackProfile("before")
        // The edit icon on the profile's card opens the form in edit mode.
        app.onNode(hasContentDescription(text(R.string.action_edit))).performClick()
        waitFor(text(R.string.profile_edit_title))
        field(0).performTextReplacement("after")
        // The first toggle is the tmux one; tapping it sets useTmux to false.
        tap(app.onAllNodes(isToggleable())[0])
        click(text(R.string.action_save))
        waitForCard("after")
        app.onNodeWithText("before").assertDoesNotExist()
        val saved = runBlocking { container.profileRepository.observeProfiles().first().single() }
        // The password field was never touched, and the stored secret is still there.
        assertEquals(listOf("after", false, true), listOf(saved.name, saved.useTmux, saved.hasSecret))
    }

    @Test
    fun deleteAProfileOnlyAfterConfirming() {
        addLoopbackProfile("doomed")
        // The interaction is resolved again on each action, so it can be reused after the cancel.
        val delete = app.onNode(hasContentDescription(text(R.string.action_delete)))
        delete.performClick()
        click(text(R.string.action_cancel))
        app.onNodeWithText("doomed").assertExists()
        delete.performClick()
        // The confirmation's title names the profile.
        waitFor(text(R.string.server_delete_title, "doomed"))
        click(text(R.string.action_delete))
        // The empty-state text means the list has no servers left.
        waitFor(text(R.string.servers_empty))
        assertTrue(runBlocking { container.profileRepository.observeProfiles().first() }.isEmpty())
    }

    @Test
    fun forgetAKnownHost() {
        // A host is stored directly, so the known-hosts screen has a row to delete.
        runBlocking { container.knownHostRepository.accept(hostPort, host.hostKey[0], host.hostKey[1]) }
        waitFor(text(R.string.action_continue))
        // Back leaves onboarding for the main screens with their navigation.
        back()
        click(text(R.string.nav_settings))
        click(text(R.string.settings_known_hosts))
        waitFor(hostPort)
        // The delete icon removes the entry at once, with no confirmation.
        app.onNode(hasContentDescription(text(R.string.action_delete))).performClick()
        waitFor(text(R.string.known_hosts_empty))
        assertTrue(runBlocking { container.knownHostRepository.all() }.isEmpty())
    }

    @Test
    fun addAWorkspaceRefuseADuplicateAndDeleteItAfterConfirming() {
        // A random path keeps runs apart on the shared host.
        val path = "~/t-servers-${UUID.randomUUID().toString().take(8)}"
        addLoopbackProfile("ws")
        app.onNode(hasContentDescription(text(R.string.action_edit))).performClick()
        // The same path is added twice; only the first add may succeed.
        for (attempt in 1..2) {
            click(text(R.string.profile_ws_enter_path))
            // The path field is found by its label text.
            waitFor(hasSetTextAction() and hasText(text(R.string.ws_path)))
            app.onNode(hasSetTextAction() and hasText(text(R.string.ws_path))).performTextInput(path)
            // The level chip is tapped where it stands; the dialog's own rows do not scroll into view.
            app.onNodeWithText(text(levelShortLabel(AutoApproveLevel.EDITS))).performClick()
            click(text(R.string.action_add))
            // After the first add, the form shows the defaults: the EDITS label and the default
            // model.
            if (attempt == 1) waitFor(text(R.string.profile_workspace_defaults, text(levelShortLabel(AutoApproveLevel.EDITS)), Workspace.DEFAULT_MODEL))
        }
        // The duplicate is refused: the dialog stays open.
        waitFor(text(R.string.ws_new_title))
        click(text(R.string.action_cancel))
        // The first workspace is listed on the form.
        waitFor(path)
        val profile = runBlocking { container.profileRepository.observeProfiles().first().single() }
        val added = runBlocking { container.profileRepository.workspaces(profile.id) }.single()
        // The workspace was saved with the chosen level and the default model.
        assertEquals(listOf(path, AutoApproveLevel.EDITS, Workspace.DEFAULT_MODEL), listOf(added.path, added.autoApproveLevel, added.model))

        // The clickable sibling of the path text is that row's delete control.
        app.onNode(hasClickAction() and hasAnySibling(hasText(path))).performClick()
        waitFor(text(R.string.ws_delete_title))
        click(text(R.string.action_delete))
        // Waits until no node shows the path any more.
        app.waitUntil(20_000) { app.onAllNodesWithText(path).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { container.profileRepository.workspaces(profile.id) }.isEmpty())
    }

    @Test
    fun aFailedConnectIsDiagnosedAndLeadsToTheHomePcGuide() {
        // Binds a free port and closes it at once, so nothing listens there when the connect runs.
        val closed = ServerSocket(0).use { it.localPort }
        click(text(R.string.action_continue))
        // The HOME_PC chip is found by its literal label.
        click("HOME_PC")
        fillLoopbackProfile("home", port = closed)
        click("home")
        click(text(R.string.action_connect))
        waitFor(text(R.string.connect_failed_title))
        // The failure dialog carries the probe's diagnosis and its advice.
        app.onNodeWithText(text(R.string.probe_port_closed)).assertExists()
        app.onNodeWithText(text(R.string.probe_advice_port_closed)).assertExists()
        click(text(R.string.connect_failed_setup))
        waitFor(text(R.string.homepc_title))
        // Takes the first command of the first Tailscale step that has any.
        val command = HomePcSetup.steps(HomePcSetup.Scenario.TAILSCALE).first { it.commands.isNotEmpty() }.commands[0]
        // Tapping a command copies it.
        click(command)
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        // The clipboard holds exactly that command.
        assertEquals(command, clipboard.primaryClip?.getItemAt(0)?.text.toString())
    }

    @Test
    fun theServerScreenRunsAnAgentAndEachServerCardCountsOnlyItsOwn() {
        val folder = "t-servers-${UUID.randomUUID().toString().take(8)}"
        // The folder is made on the host as the SSH user, under its home.
        host.runAsUser("mkdir -p ~/$folder")
        addLoopbackProfile("one")
        connectTrusting("one")
        val repo = container.profileRepository
        val one = runBlocking { repo.observeProfiles().first().single() }
        runBlocking {
            // The workspace goes straight into the repository, and the UI must pick it up.
            repo.addWorkspace(one.id, "~/$folder", AutoApproveLevel.OFF, Workspace.DEFAULT_MODEL)
            // A second profile, "two", is saved but never connected; its card must count no
            // agents.
            repo.save(host.profile().copy(name = "two"))
        }
        // The header offers a shell and, as the loopback host has a display, the desktop.
        waitFor(text(R.string.screen_title))
        app.onNodeWithText(text(R.string.terminal_open_shell)).assertExists()
        // With no agents, both the empty state and the resume action are shown.
        waitInList(hasText(text(R.string.agents_empty)))
        waitInList(hasText(text(R.string.agent_resume)))

        waitInList(hasText(text(R.string.agents_new)))
        click(text(R.string.agents_new))
        waitFor(hasClickAction() and hasText(folder))
        // Picking the workspace folder starts the new agent.
        tap(app.onNode(hasClickAction() and hasText(folder)))
        // The new agent's terminal opens; back leads to the server again.
        waitFor(text(R.string.terminal_all_agents))
        back()
        // The server screen now counts 1 agent of 5.
        waitInList(hasText(text(R.string.server_agents_of_limit, 1, 5)))
        for (action in listOf(R.string.action_open, R.string.action_stop, R.string.action_delete, R.string.action_duplicate)) {
            waitInList(hasText(text(action)))
        }
        // Lowering the limit to 1 in the repository must reach the open screen, which then shows
        // the limit notice.
        runBlocking { repo.save(one.copy(agentLimit = 1)) }
        waitInList(hasText(text(R.string.agent_limit_title)))

        back()
        // Each card counts only its own agents: "one" shows 1 of 1, "two" 0 of 5.
        waitFor(hasText("one") and hasText(text(R.string.server_agents_of_limit, 1, 1)))
        waitInList(hasText("two") and hasText(text(R.string.server_agents_of_limit, 0, 5)))

        // The tmux session name is read before stopping, while the agent still exists.
        val session = container.agentManager.agents.value.single().tmuxSession
        click("one")
        waitInList(hasText(text(R.string.action_stop)))
        click(text(R.string.action_stop))
        waitInList(hasText(text(R.string.agents_empty)))
        waitInList(hasText(text(R.string.agent_resume)))
        // has-session fails once the session is gone; 2>&1 folds its error into the output, and ||
        // echo prints "gone".
        assertTrue(host.runAsUser("tmux has-session -t '$session' 2>&1 || echo gone").contains("gone"))
        // Removes the test folder from the shared host.
        host.runAsUser("rm -rf ~/$folder")
    }
}
