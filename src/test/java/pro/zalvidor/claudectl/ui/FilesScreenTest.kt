package pro.zalvidor.claudectl.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pro.zalvidor.claudectl.ClaudeCtlApp
import pro.zalvidor.claudectl.MainActivity
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.domain.Workspace
import pro.zalvidor.claudectl.service.NotificationKind
import pro.zalvidor.claudectl.testing.LoopbackHost
import pro.zalvidor.claudectl.testing.awaitWithMainLooper

/**
 * The files screen against the loopback host: a saved profile with one workspace
 * (`~/t-files-<random>`, holding readme.md, page.html, notes.txt and sub/deep.md), connected through
 * the server screen with its key trusted; then each job through the screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class FilesScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val host = LoopbackHost()
    }

    private val dir = "t-files-" + UUID.randomUUID().toString().take(8)
    private val profile = host.profile().copy(name = "files $dir")
    private lateinit var workspace: Workspace
    private val app = createAndroidComposeRule<MainActivity>()

    /** What a person did before: the profile and its workspace are saved before the app starts. */
    private val saved = object : ExternalResource() {
        override fun before() {
            val context = RuntimeEnvironment.getApplication()
            shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // FileProvider keeps the folders of the first test that used it, and every test has its own.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            host.runAsUser(
                "mkdir -p ~/$dir/sub && cd ~/$dir && printf '# Title\\n\\nSome *text*.\\n' > readme.md && " +
                    "printf '<p>page</p><script>document.title=1</script>' > page.html && printf plain > notes.txt && " +
                    "printf deep > sub/deep.md",
            )
            val container = (context as ClaudeCtlApp).container
            runBlocking {
                host.save(container, profile, trustKey = false)
                workspace = container.profileRepository.addWorkspace(profile.id, "~/$dir", AutoApproveLevel.OFF, Workspace.KNOWN_MODELS[0])!!
            }
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(saved).around(app)

    private val container get() = (app.activity.application as ClaudeCtlApp).container

    private fun text(id: Int, vararg args: Any) = app.activity.getString(id, *args)

    private fun waitFor(matcher: SemanticsMatcher) =
        app.waitUntil(20_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun click(label: String) {
        val matcher = (hasText(label) or hasContentDescription(label)) and hasClickAction()
        waitFor(matcher)
        app.onAllNodes(matcher)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun remote(command: String) = host.runAsUser("cd ~/$dir && $command").trim()

    /** Opens the server from the list, connects and trusts its key; the server screen stays open. */
    private fun connect() {
        click(profile.name)
        click(text(R.string.action_connect))
        click(text(R.string.hostkey_trust))
        app.awaitWithMainLooper { container.connectionManager.connectionFor(profile.id) != null }
    }

    /** Connects and opens the files section, which lists the workspace. */
    private fun openFiles() {
        connect()
        click(text(R.string.nav_files))
        waitFor(hasText("readme.md"))
    }

    /** The unlabelled buttons in line with [y] (top bar: exec, folder, copy; a file row: its menu). */
    private fun iconButtonsAt(y: Float) = app.onAllNodes(hasClickAction() and !hasText("", substring = true))
        .fetchSemanticsNodes().filter { y in it.boundsInRoot.top..it.boundsInRoot.bottom }.sortedBy { it.boundsInRoot.left }

    private fun clickNode(id: Int) = app.onNode(SemanticsMatcher("node $id") { it.id == id }).performClick()

    /** The folder button of the agent's top bar, right of its exec button. */
    private fun openAgentFolder() {
        app.waitUntil(20_000) { iconButtonsAt(30f).size >= 4 }
        clickNode(iconButtonsAt(30f)[2].id)
    }

    /**
     * Robolectric lays a shown dialog's window out only once, and Compose waits for the layout its
     * text field asks for later: this lays it out while Compose waits.
     */
    private val dialogLayout = object : IdlingResource {
        override fun getName() = "dialog layout"
        @OptIn(ExperimentalComposeUiApi::class)
        override fun isIdleNow(): Boolean {
            val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: return true
            views(window.decorView).filterIsInstance<ViewRootForTest>().filter { it.hasPendingMeasureOrLayout }
                .forEach { it.measureAndLayoutForTest() }
            return true
        }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
    }

    @Before
    fun setUp() {
        IdlingRegistry.getInstance().register(dialogLayout)
    }

    private fun inDialog(matcher: SemanticsMatcher) = app.onNode(matcher and hasAnyAncestor(isDialog()))

    /** Opens the menu of [name]'s row. */
    private fun rowMenu(name: String) {
        waitFor(hasText(name))
        val row = app.onNode(hasText(name)).fetchSemanticsNode().boundsInRoot
        clickNode(iconButtonsAt(row.center.y).single().id)
    }

    /** Picks [file] in the system picker that the upload button opens. */
    private fun upload(file: File) {
        click(text(R.string.files_upload))
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uri = FileProvider.getUriForFile(app.activity, "${app.activity.packageName}.fileprovider", file)
        // Read as a stream of its own: closing the provider's file descriptor fails under Robolectric on Java 17.
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun localFile(name: String, bytes: ByteArray) =
        File(app.activity.cacheDir, "previews/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @After
    fun tearDown() {
        IdlingRegistry.getInstance().unregister(dialogLayout)
        runBlocking {
            // Only this test's tmux session: it carries this profile's hash in its name.
            container.agentManager.stopSessions(profile.id)
            container.connectionManager.disconnectAll()
        }
        host.runAsUser("rm -rf ~/$dir")
    }

    @Test
    fun browsesFiltersGoesUpAndReturnsToTheRememberedFolderOfAnAgentsWorkspace() {
        connect()
        runBlocking { container.agentManager.start(profile, workspace, AutoApproveLevel.OFF, emptyList()).getOrThrow() }
        // The agent's folder button in the terminal's top bar opens its workspace.
        click(text(R.string.action_open))
        openAgentFolder()
        waitFor(hasText("readme.md"))

        click(text(R.string.files_filter_md))
        app.onNodeWithText("page.html").assertDoesNotExist()
        app.onNodeWithText("sub").assertExists()
        click(text(R.string.files_filter_html))
        app.onNodeWithText("readme.md").assertDoesNotExist()
        app.onNodeWithText("page.html").assertExists()
        click(text(R.string.files_filter_all))

        click("sub")
        waitFor(hasText("deep.md"))
        // Up leaves the workspace; its root is one tap away.
        click(text(R.string.files_up))
        click(text(R.string.files_up))
        app.onNodeWithText("~").assertExists()
        click(text(R.string.files_workspace_root))
        waitFor(hasText("readme.md"))
        click("sub")
        waitFor(hasText("deep.md"))

        // Opened again for the agent, the browser is back in the last folder of its workspace.
        click(text(R.string.nav_agents))
        openAgentFolder()
        app.onNodeWithText("~/$dir/sub").assertExists()
        waitFor(hasText("deep.md"))
        assertEquals("~/$dir/sub", container.browserLocations.lastDirectory(workspace.id))
    }

    @Test
    fun uploadsAPickedFileThenDownloadsItToDownloadsWithTheSameBytes() {
        // Download notifications are off until the user turns them on.
        runBlocking { container.settingsRepository.setNotificationEnabled(NotificationKind.DOWNLOAD, true) }
        app.waitUntil { container.settingsRepository.settings.value.notificationEnabled(NotificationKind.DOWNLOAD) }
        val bytes = ByteArray(300_000) { (it * 31 % 251).toByte() }
        val local = localFile("blob.bin", bytes)
        openFiles()
        upload(local)
        waitFor(hasText(text(R.string.files_upload_done, "blob.bin")))
        assertEquals(local.readBytes().contentHashCode(), File(host.remoteHome, "$dir/blob.bin").readBytes().contentHashCode())

        val saved = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver)
            .registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        rowMenu("blob.bin")
        click(text(R.string.md_save_downloads))
        waitFor(hasText(text(R.string.files_download_done, "blob.bin")))
        assertArrayEquals(bytes, saved.toByteArray())
        val notifications = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "blob.bin" })
    }

    @Test
    fun anExistingNameIsResumedOrOverwritten() {
        val content = "0123456789".repeat(200)
        val local = localFile("log.txt", content.toByteArray())
        remote("head -c 800 /dev/zero | tr '\\0' x > log.txt")
        openFiles()

        // Resume keeps the 800 bytes on the server and sends the rest.
        upload(local)
        click(text(R.string.files_upload_resume))
        waitFor(hasText(text(R.string.files_upload_done, "log.txt")))
        assertEquals("x".repeat(800) + content.substring(800), remote("cat log.txt"))

        // A file as large as the local one can only be overwritten.
        upload(local)
        waitFor(hasText(text(R.string.files_upload_overwrite)))
        app.onNodeWithText(text(R.string.files_upload_resume)).assertDoesNotExist()
        click(text(R.string.files_upload_overwrite))
        app.awaitWithMainLooper { remote("cat log.txt") == content }
    }

    @Test
    fun renameKeepsTheFileInItsFolder() {
        openFiles()
        rowMenu("notes.txt")
        click(text(R.string.files_rename))
        inDialog(hasSetTextAction()).performTextReplacement("renamed.txt")
        inDialog(hasText(text(R.string.files_rename)) and hasClickAction()).performClick()
        waitFor(hasText("renamed.txt"))
        assertEquals("plain", remote("cat renamed.txt"))
        assertEquals("", remote("ls ~/renamed.txt notes.txt 2>/dev/null"))
    }

    @Test
    fun deletesAFolderWithItsContentsAfterConfirmation() {
        // A link in the folder to a folder beside it: the link goes, its target stays.
        remote("mkdir kept && printf k > kept/k.txt && ln -s ~/$dir/kept sub/link")
        openFiles()
        rowMenu("sub")
        click(text(R.string.action_delete))
        app.onNodeWithText(text(R.string.files_delete_title, "sub")).assertExists()
        app.onNodeWithText(text(R.string.files_delete_dir_body)).assertExists()
        inDialog(hasText(text(R.string.action_delete))).performClick()
        waitFor(hasText(text(R.string.files_delete_done, "sub")))
        // The listing is read again after the message.
        app.awaitWithMainLooper { app.onAllNodesWithText("sub").fetchSemanticsNodes().isEmpty() }
        assertEquals("gone", remote("test -e sub || echo gone"))
        assertEquals("k", remote("cat kept/k.txt"))
    }

    @Test
    fun createsAFolderInTheCurrentOne() {
        openFiles()
        click(text(R.string.files_mkdir))
        inDialog(hasSetTextAction()).performTextReplacement("made")
        inDialog(hasText(text(R.string.action_create))).performClick()
        waitFor(hasText("made"))
        assertEquals("dir", remote("test -d made && echo dir"))
    }

    @Test
    fun picksAFolderAsANewWorkspacesPath() {
        connect()
        app.activity.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        click(text(R.string.action_edit))
        click(text(R.string.profile_ws_browse))
        waitFor(hasText(text(R.string.files_pick_choose)))
        // Home is listed in the background; its rows come after the picker's bar.
        app.waitUntil(20_000) { runCatching { app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(dir)) }.isSuccess }
        click(dir)
        click("sub")
        waitFor(hasText("deep.md"))
        // The new-workspace dialog holds the folder; adding it saves the workspace.
        click(text(R.string.files_pick_choose))
        inDialog(hasSetTextAction()).assert(hasText("~/$dir/sub"))
        inDialog(hasText(text(R.string.action_add))).performClick()
        app.awaitWithMainLooper {
            runBlocking { container.profileRepository.workspaces(profile.id) }.any { it.path == "~/$dir/sub" }
        }
    }

    @Test
    fun opensAMarkdownFileRenderedOrAsSourceAndSharesIt() {
        openFiles()
        click("readme.md")
        app.awaitWithMainLooper {
            views(app.activity.window.decorView).any { it is TextView && it.text.toString().startsWith("Title") }
        }
        val rendered = views(app.activity.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("Title") }
        assertFalse(rendered.text.contains("*"))
        click(text(R.string.md_source))
        waitFor(hasText("# Title\n\nSome *text*.\n"))

        // Share is the button beside "Save to Downloads".
        val save = app.onNode(hasText(text(R.string.md_save_downloads))).fetchSemanticsNode().boundsInRoot
        clickNode(iconButtonsAt(save.center.y).single().id)
        val chooser = shadowOf(app.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.activity.packageName}.fileprovider", uri.authority)
        assertEquals("# Title\n\nSome *text*.\n", app.activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun opensAnHtmlFileSafelyWithJavaScriptOffUntilConfirmed() {
        openFiles()
        click("page.html")
        app.awaitWithMainLooper { views(app.activity.window.decorView).any { it is WebView } }
        val web = views(app.activity.window.decorView).filterIsInstance<WebView>().single()
        app.onNodeWithText(text(R.string.html_js_off)).assertExists()
        assertFalse(web.settings.javaScriptEnabled)
        assertFalse(web.settings.allowFileAccess)
        assertFalse(web.settings.allowContentAccess)
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("https://appassets.androidplatform.net/preview/") && url.endsWith("page.html"))
        assertEquals(
            "<p>page</p><script>document.title=1</script>",
            File(app.activity.cacheDir, "previews/" + url.substringAfterLast('/')).readText(),
        )

        click(text(R.string.html_js_enable))
        inDialog(hasText(text(R.string.html_js_enable_confirm))).performClick()
        app.onNodeWithText(text(R.string.html_js_on)).assertExists()
        assertTrue(web.settings.javaScriptEnabled)
    }
}
