/*
 * Builds the app's root screen: one shared view model, a nav controller and a snackbar host, laid
 * out as a Scaffold with a top bar, a bottom bar, an offline banner and the navigation graph. The
 * current back-stack route drives the top bar's title, subtitle and actions, and decides whether
 * the bottom bar shows. Toast, start-refusal and resume-fallback values from the view model all go
 * to the same snackbar host, and each is cleared only after its snackbar ends. Intents that open
 * an agent, whether at launch or while running, select that agent and switch to the agents screen.
 */
package pro.zalvidor.claudectl.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.Consumer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.agent.AgentStatus
import pro.zalvidor.claudectl.agent.StartRefusal
import pro.zalvidor.claudectl.di.AppContainer
import pro.zalvidor.claudectl.service.AgentNotifier
import pro.zalvidor.claudectl.terminal.TerminalTranscript
import pro.zalvidor.claudectl.ui.dialogs.AppDialogs
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Root composable. The view model, nav controller and snackbar host are created here and passed
 * down, so every screen, dialog and bar shares the same instances.
 */
@Composable
fun ClaudeCtlRoot(container: AppContainer, activity: AppCompatActivity) {
    // The factory only builds the first instance. Later recompositions get the same view model
    // back from the owner's store.
    val viewModel: AppViewModel = viewModel(factory = AppViewModel.factory(container))
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Set again on every recomposition, so the view model always holds this text in the current
    // locale and configuration.
    viewModel.duplicateWorkspaceMessage = stringResource(R.string.ws_duplicate)

    val toast by viewModel.toast.collectAsStateWithLifecycle()
    // showSnackbar suspends until the snackbar is dismissed, and only then is the toast cleared.
    // If a new toast arrives first, the key changes and the running snackbar is cancelled. In that
    // case the old coroutine never clears anything.
    LaunchedEffect(toast) {
        toast?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearToast()
        }
    }

    val startRefusal by viewModel.startRefusal.collectAsStateWithLifecycle()
    // The subject is captured as refusal so the MissingDirectory branch can read its path once it
    // is smart-cast.
    val refusalMessage = when (val refusal = startRefusal) {
        null -> null
        is StartRefusal.MissingDirectory -> stringResource(R.string.agent_refusal_missing_dir, refusal.path)
        else -> stringResource(startRefusalLabel(refusal))
    }
    // Keyed on the resolved text, so the effect restarts only when the message changes. A
    // MissingDirectory refusal formats its path into the message, and every other refusal maps to
    // a fixed label. Cleared once the snackbar is gone, as the toast is: clearing first would
    // change the key and cancel the snackbar at once.
    LaunchedEffect(refusalMessage) {
        val message = refusalMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.clearStartRefusal()
    }

    val resumeFellBack by viewModel.resumeFellBack.collectAsStateWithLifecycle()
    // Only whether a value is present matters here. Every non-null value maps to the same fixed
    // message.
    val resumeFellBackMessage = resumeFellBack?.let { stringResource(R.string.agent_resume_no_history) }
    LaunchedEffect(resumeFellBackMessage) {
        val message = resumeFellBackMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.clearResumeFellBack()
    }

    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // The route pattern of the top destination. It is null until the graph is set, which falls to
    // the default branches of the bars below.
    val currentRoute = navBackStackEntry?.destination?.route

    // On first run, open onboarding once while the servers list is showing.
    val isFirstRun by viewModel.isFirstRun.collectAsStateWithLifecycle()
    // Saveable, so the flag survives recreation. While isFirstRun stays true, coming back to
    // servers does not open onboarding again.
    var onboardingOffered by rememberSaveable { mutableStateOf(false) }
    // Keyed on the route as well as isFirstRun. If the flag turns true on another screen, the
    // check runs again once servers is shown.
    LaunchedEffect(isFirstRun, currentRoute) {
        if (isFirstRun && !onboardingOffered && currentRoute == "servers") {
            onboardingOffered = true
            navController.navigate("onboarding")
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Scaffold(
            topBar = {
                AppTopBar(
                    route = currentRoute, viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                    onOpenFiles = { navigateSection(navController, "files") },
                    onOpenExec = { navController.navigate("exec") },
                )
            },
            // The files section lists the selected server's first workspace (or home) each time it is opened.
            bottomBar = {
                if (Routes.showsBottomBar(currentRoute)) BottomBar(currentRoute) {
                    // Only the files section reloads its listing before navigating. Every other
                    // section just navigates.
                    if (it == Routes.FILES) viewModel.openFiles()
                    navigateSection(navController, it)
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            // Content stays clear of the system bars and any display cutout.
            contentWindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout),
        ) { innerPadding ->
            Column(Modifier.fillMaxSize().padding(innerPadding)) {
                // Placed above the nav host in the same column, so when the banner is shown it
                // pushes the screen content down instead of covering it.
                OfflineBanner(viewModel)
                AppNavHost(navController, viewModel, activity)
            }
        }
    }

    // Composed after the Surface, outside the Scaffold's content.
    AppDialogs(viewModel = viewModel, activity = activity, navController = navController)

    NotificationPermissionGate(viewModel)

    // Launched with an open-agent intent: select that agent and show the agents screen.
    val openAgent = { intent: Intent? ->
        intent?.let { intent ->
            if (intent.action == AgentNotifier.ACTION_OPEN_AGENT) {
                // An open-agent intent without the agent id extra is ignored.
                intent.getStringExtra(AgentNotifier.EXTRA_AGENT_ID)?.let {
                    viewModel.selectAgent(it)
                    navigateTo(navController, "agents")
                }
            }
        }
    }
    // Once per launch: a rotation or recreated activity gets the same intent again.
    var launchIntentHandled by rememberSaveable { mutableStateOf(false) }
    // The flag is set even when the intent was not an open-agent one, so the launch intent is
    // looked at only once.
    LaunchedEffect(Unit) {
        if (!launchIntentHandled) openAgent(activity.intent)
        launchIntentHandled = true
    }
    // The same for an intent that reaches the running activity (its notifications are single-top).
    DisposableEffect(activity) {
        // The listener keeps the openAgent lambda from the composition that registered it. This
        // still works later because the view model and nav controller stay the same instances
        // across recompositions.
        val listener = Consumer<Intent> { openAgent(it) }
        activity.addOnNewIntentListener(listener)
        // Removed on dispose, so a listener from a disposed composition is never called again.
        onDispose { activity.removeOnNewIntentListener(listener) }
    }
}

/**
 * Top strip shown while [AppViewModel.isOnline] is false.
 */
@Composable
private fun OfflineBanner(viewModel: AppViewModel) {
    val online by viewModel.isOnline.collectAsStateWithLifecycle()
    // Returning early emits nothing, so the column holds no banner and takes no space while
    // online.
    if (online) return
    Text(
        stringResource(R.string.state_offline),
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Navigation graph starting on the servers list. Each AppNav* function returns a content lambda,
 * which is called with the destination's scope and back-stack entry.
 */
@Composable
private fun AppNavHost(
    navController: NavHostController,
    viewModel: AppViewModel,
    activity: AppCompatActivity,
) {
    NavHost(navController = navController, startDestination = Routes.SERVERS) {
        composable(Routes.ONBOARDING) { AppNavHostOnboardingScreen(navController)(this, it) }
        composable(Routes.SERVERS) { AppNavHostServersScreen(viewModel, navController)(this, it) }
        composable(Routes.SERVER) { AppNavServerScreen(viewModel, navController)(this, it) }
        composable(Routes.DESKTOP) { AppNavDesktopScreen(viewModel)(this, it) }
        composable(Routes.PROFILE) { AppNavProfileScreen(viewModel, navController)(this, it) }
        composable(Routes.EXEC) { AppNavExecScreen(viewModel)(this, it) }
        composable(Routes.HOME_PC_SETUP) { AppNavHomePcSetupScreen(viewModel)(this, it) }
        composable(Routes.AGENTS) { AppNavTerminalScreen(viewModel, navController)(this, it) }
        composable(Routes.FILES) { AppNavFilesScreen(viewModel, navController)(this, it) }
        composable(Routes.MARKDOWN) { AppNavHostMarkdownScreen(viewModel)(this, it) }
        composable(Routes.HTML) { AppNavHostHtmlPreviewScreen(viewModel)(this, it) }
        composable(Routes.AUTOAPPROVE) { AppNavHostAutoApproveScreen(viewModel, navController)(this, it) }
        composable(Routes.RULES) { AppNavHostRulesScreen(viewModel)(this, it) }
        composable(Routes.SETTINGS) { AppNavHostSettingsScreen(viewModel, activity, navController)(this, it) }
        composable(Routes.KNOWN_HOSTS) { AppNavHostKnownHostsScreen(viewModel)(this, it) }
    }
}

// Switching sections pops back to the servers list first, so sections replace
// each other instead of stacking up.
private fun navigateSection(navController: NavHostController, destination: String) {
    // popUpTo is not inclusive, so servers stays at the bottom. For example, servers → agents →
    // files leaves [servers, files], and back goes straight to servers.
    navController.navigate(destination) {
        popUpTo("servers")
        // Choosing the section already on top does not push a second copy.
        launchSingleTop = true
    }
}

/**
 * If the destination is already on the stack, everything above it is popped and it is reused. For
 * example, [servers, agents, files] with "agents" becomes [servers, agents]. If it is not on the
 * stack, it is pushed on top.
 */
internal fun navigateTo(navController: NavHostController, destination: String) {
    navController.navigate(destination) {
        popUpTo(destination) { inclusive = false }
        launchSingleTop = true
    }
}

/**
 * Section tabs. A tab is marked selected when it equals the section that Routes.sectionOf gives
 * for the current route.
 */
@Composable
private fun BottomBar(route: String?, onNavigate: (String) -> Unit) {
    val activeSection = Routes.sectionOf(route)
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
        Routes.bottomSections.forEach { section ->
            val selected = section == activeSection
            // The selected tab's icon and text are tinted primary, over a primary indicator at 18%
            // alpha. Other tabs keep the default colors.
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(section) },
                icon = { Icon(iconFor(section), contentDescription = null) },
                label = { Text(stringResource(labelFor(section))) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                ),
            )
        }
    }
}

/**
 * Any section other than the four listed gets the settings icon.
 */
private fun iconFor(section: String): ImageVector = when (section) {
    "agents" -> Icons.Filled.GridView
    "files" -> Icons.Filled.Folder
    "autoapprove" -> Icons.Filled.Gavel
    "servers" -> Icons.Filled.Storage
    else -> Icons.Filled.Settings
}

/**
 * Same mapping as iconFor. Unknown sections fall back to the settings label.
 */
private fun labelFor(section: String): Int = when (section) {
    "agents" -> R.string.nav_agents
    "files" -> R.string.nav_files
    "autoapprove" -> R.string.nav_control
    "servers" -> R.string.nav_servers
    else -> R.string.nav_settings
}

// ---------------- Title bar (contextual, per screen) ----------------

@Composable
private fun AppTopBar(
    route: String?,
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenExec: () -> Unit,
) {
    // Every flow the title or actions depend on is collected, so the bar recomposes when any of
    // them changes.
    val profiles by viewModel.profiles.collectAsStateWithLifecycle()
    val selectedProfileId by viewModel.selectedProfileId.collectAsStateWithLifecycle()
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    val selectedAgentId by viewModel.selectedAgentId.collectAsStateWithLifecycle()
    val workspaces by viewModel.workspaces.collectAsStateWithLifecycle()
    val files by viewModel.files.collectAsStateWithLifecycle()
    val viewer by viewModel.viewer.collectAsStateWithLifecycle()
    val ruleTab by viewModel.ruleTab.collectAsStateWithLifecycle()
    val connectionStatus by viewModel.connectionStatus.collectAsStateWithLifecycle()

    // Null when nothing is selected or the selected id is not in the list. The same holds for
    // agent.
    val profile = profiles.firstOrNull { it.id == selectedProfileId }
    val agent = agents.firstOrNull { it.id == selectedAgentId }

    // One (title, subtitle) pair per route. On agents, the subtitle is the agent's path. With no
    // agent it is null if the selected profile's connection state is usable, and otherwise the
    // not-connected text. The else branch covers servers and a null route. For example, 3 profiles
    // with 2 RUNNING agents fill bar_servers_sub with 3 and 2.
    val (title, subtitle) = when (route) {
        "server" -> (profile?.name ?: stringResource(R.string.nav_servers)) to profile?.target
        "profile" -> (
            if (profile == null) stringResource(R.string.profile_new_title)
            else stringResource(R.string.profile_edit_title)
            ) to (profile?.let { stringResource(R.string.bar_profile_sub, it.name, workspaces.size) })
        "agents" -> (agent?.name ?: stringResource(R.string.nav_agents)) to
            (agent?.path
                ?: if (selectedProfileId?.let { profileId -> connectionStatus.stateFor(profileId) }?.isUsable == true) null
                else stringResource(R.string.agents_not_connected))
        "files" -> (if (files.picking) stringResource(R.string.files_pick_title) else stringResource(R.string.nav_files)) to
            (if (files.picking) stringResource(R.string.bar_files_pick_sub) else profile?.let { stringResource(R.string.bar_files_sub, it.name) })
        "markdown" -> viewer.fileName to viewer.remotePath
        "html" -> viewer.fileName to stringResource(R.string.html_untrusted)
        "rules" -> stringResource(R.string.lists_title) to
            stringResource(ruleTabLabel(ruleTab)).lowercase()
        "autoapprove" -> stringResource(R.string.aa_title) to agent?.name
        "settings" -> stringResource(R.string.settings_title) to null
        "known_hosts" -> stringResource(R.string.known_hosts_title) to null
        "exec" -> stringResource(R.string.exec_title) to profile?.target
        "onboarding" -> stringResource(R.string.bar_onboarding_title) to
            stringResource(R.string.bar_onboarding_sub)
        "desktop" -> stringResource(R.string.screen_title) to profile?.target
        "home_pc_setup" -> stringResource(R.string.homepc_title) to stringResource(R.string.homepc_subtitle)
        else -> stringResource(R.string.nav_servers) to
            stringResource(R.string.bar_servers_sub, profiles.size, agents.count { it.status == AgentStatus.RUNNING })
    }

    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    DetailTopBar(
        title = title,
        subtitle = subtitle,
        // No back button on the servers list or during onboarding.
        onBack = onBack.takeIf { route != "servers" && route != "onboarding" },
        actions = {
            // Exec in the selected agent's directory, whenever a profile is selected.
            if ((route == "server" || route == "agents") && profile != null) {
                // On the server route with no agent selected, agent?.path is null, so openExec
                // gets no directory.
                IconButton(onClick = {
                    viewModel.openExec(agent?.path)
                    onOpenExec()
                }) { Icon(Icons.Filled.Terminal, contentDescription = null) }
            }
            if (route == "agents" && agent != null) {
                // The files are loaded for the agent first, and then the files section replaces
                // agents above servers through the section reset.
                IconButton(onClick = {
                    viewModel.openFilesForAgent(agent)
                    onOpenFiles()
                }) { Icon(Icons.Filled.Folder, contentDescription = null) }
                // Copies the selected agent's terminal transcript to the clipboard.
                IconButton(onClick = {
                    val text = viewModel.transcriptOf(agent.id)
                    if (text.isEmpty()) {
                        // getString is used because onClick is not composable, so stringResource
                        // cannot be called here.
                        viewModel.flash(context.getString(R.string.terminal_copy_empty))
                    } else {
                        // The clipboard gets the full transcript, and the snackbar shows the line
                        // count from TerminalTranscript.lineCount.
                        clipboard.setText(AnnotatedString(text))
                        viewModel.flash(
                            context.getString(R.string.terminal_copied, TerminalTranscript.lineCount(text)),
                        )
                    }
                }) { Icon(Icons.Filled.ContentCopy, contentDescription = null) }
            }
        },
    )
}

/**
 * Top bar with a back button (shown only when [onBack] is non-null), a title with an optional
 * secondary line, and trailing [actions].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailTopBar(
    title: String,
    subtitle: String?,
    onBack: (() -> Unit)?,
    actions: @Composable () -> Unit = {},
) {
    // The title and subtitle are each limited to one line and cut off with an ellipsis. The bar
    // uses the surface color.
    TopAppBar(
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            }
        },
        title = {
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // A null subtitle leaves out the second line, so the title sits alone in the
                // column.
                if (subtitle != null) {
                    Text(subtitle, style = MonoText.small, color = extendedColors.muted,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        actions = { actions() },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
    )
}
