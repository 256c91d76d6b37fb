/*
 * Shows and edits the auto-approve level for the current agent or profile, then lists the approval
 * journal, all inside one lazy column. AutoApproveScreen collects the view model's agents,
 * selected agent id, journal, rules and profiles, works out the active level and the allow and
 * deny counts, and passes them to small row composables. LevelRow draws one radio-style choice per
 * AutoApproveLevel and sends taps back through onSelect to AutoApproveLevelClick. JournalRow picks
 * each entry's colour and icon from its kind through two matching when expressions.
 */
package pro.zalvidor.claudectl.ui.screens.autoapprove

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pro.zalvidor.claudectl.R
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel
import pro.zalvidor.claudectl.autoapprove.JournalKind
import pro.zalvidor.claudectl.domain.JournalEntry
import pro.zalvidor.claudectl.domain.RuleKind
import pro.zalvidor.claudectl.ui.AppViewModel
import pro.zalvidor.claudectl.ui.common.SectionLabel
import pro.zalvidor.claudectl.ui.levelDescription
import pro.zalvidor.claudectl.ui.levelFlags
import pro.zalvidor.claudectl.ui.levelTitle
import pro.zalvidor.claudectl.ui.theme.MonoText
import pro.zalvidor.claudectl.ui.theme.extendedColors

/**
 * Journal times show as 24-hour hours and minutes only, with the locale fixed when this top-level
 * value is first initialised, so entries from earlier days carry no date.
 */
private val TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.getDefault())

@Composable
fun AutoApproveScreen(
    viewModel: AppViewModel,
    onOpenRules: () -> Unit,
    onOpenAgents: () -> Unit,
) {
    // Each flow collected this way recomposes the screen on change while the lifecycle is at least
    // started.
    val agents by viewModel.agents.collectAsStateWithLifecycle()
    val agentId by viewModel.selectedAgentId.collectAsStateWithLifecycle()
    val journal by viewModel.journal.collectAsStateWithLifecycle()
    val rules by viewModel.rules.collectAsStateWithLifecycle()
    // Observed, so a newly saved default level moves the selection.
    val profiles by viewModel.profiles.collectAsStateWithLifecycle()
    // selectedProfileId is read through .value rather than collected, so this lookup reruns only
    // when some other observed state recomposes the screen; a null result means no listed profile
    // matches.
    val profile = profiles.firstOrNull { it.id == viewModel.selectedProfileId.value }

    // An unknown or null selected id falls back to the first agent; with an empty agent list,
    // agent is null.
    val agent = agents.find { it.id == agentId } ?: agents.firstOrNull()
    // The agent's own level wins, then the profile default, then OFF: with no agents and a profile
    // whose default is ALLOWLIST, the ALLOWLIST row is the selected one.
    val level = agent?.level ?: profile?.defaultAutoApprove ?: AutoApproveLevel.OFF
    // Only ALLOW patterns feed the flags text and the allowlist gate; deny rules are only counted
    // for the summary.
    val allowPatterns = rules.filter { it.kind == RuleKind.ALLOW }.map { it.pattern }
    val allowCount = allowPatterns.size
    val denyCount = rules.count { it.kind == RuleKind.DENY }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp),
    ) {
        item { AgentCard(agent, profile, onOpenAgents) }

        item { LevelsTitle() }
        // With no agent, or with a shell agent, the level rows follow the title directly, with no
        // pending note.
        if (agent != null && !agent.isShell) {
            item { LevelPendingNote() }
        }
        // Rows follow the declaration order of AutoApproveLevel.entries, and exactly one row is
        // selected, the one equal to the derived level; with zero allow rules only the ALLOWLIST
        // row is disabled.
        items(AutoApproveLevel.entries.size) { i ->
            val lvl = AutoApproveLevel.entries[i]
            // Selecting a level changes nothing when there is no selected profile; with no agent it
            // sets the profile's default.
            LevelRow(
                level = lvl,
                selected = lvl == level,
                flags = levelFlags(lvl, allowPatterns),
                enabled = lvl != AutoApproveLevel.ALLOWLIST || allowCount > 0,
                onSelect = {
                    agent.let { ag ->
                        profile?.let { p ->
                            if (lvl == AutoApproveLevel.ALLOWLIST && allowCount == 0) {
                                // This repeats the row's enabled rule, so the handler itself can
                                // never set ALLOWLIST while no allow rules exist.
                                return@let
                            }
                            // ag can be null here because the outer let is not a safe call; an
                            // AutoApproveLevelClick is built from the level, view model, agent and
                            // profile and invoked at once.
                            AutoApproveLevelClick(lvl, viewModel, ag, p)()
                        }
                    }
                },
            )
        }

        item { AllowlistTitle() }
        item { RulesSummary(allowCount, denyCount, onOpenRules) }

        item { JournalHeader(viewModel) }
        // The empty hint takes the place of journal rows rather than sitting above them.
        if (journal.isEmpty()) {
            item { EmptyJournal() }
        }
        // Entries are keyed by id, so ids must be unique within the list or LazyColumn throws.
        items(journal, key = { it.id }) { entry ->
            JournalRow(entry)
        }
    }
}

@Composable
private fun LevelRow(
    level: AutoApproveLevel,
    selected: Boolean,
    flags: String,
    enabled: Boolean,
    onSelect: () -> Unit,
) {
    // ALL is singled out with the danger colour for its radio ring.
    val radioColor = if (level == AutoApproveLevel.ALL) extendedColors.danger else MaterialTheme.colorScheme.primary
    // Branch order matters: a disabled row is faint even if it is ALL, ALL stays danger-coloured
    // even when unselected, and only then does selection switch the label to the radio colour,
    // which at that point is always primary.
    val labelColor = when {
        !enabled -> extendedColors.faint
        level == AutoApproveLevel.ALL -> extendedColors.danger
        selected -> radioColor
        else -> MaterialTheme.colorScheme.onSurface
    }
    // The whole row is the tap target and stops being clickable while disabled, so onSelect cannot
    // fire from a disabled row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onSelect)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The radio is a bordered circle, not a RadioButton: a selected row draws a 5 dp ring in
        // the radio colour inside the 18 dp box, and an unselected row draws a 1.5 dp outline.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .border(if (selected) 5.dp else 1.5.dp, if (selected) radioColor else MaterialTheme.colorScheme.outline, CircleShape),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(levelTitle(level)),
                style = MaterialTheme.typography.bodyMedium,
                color = labelColor,
            )
            Text(
                stringResource(levelDescription(level)),
                style = MaterialTheme.typography.labelMedium,
                color = extendedColors.muted,
            )
            // levelFlags receives the full allow pattern list, so its text is capped at two lines
            // with an ellipsis.
            Text(
                flags,
                style = MonoText.small,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The needs-rules hint appears only on disabled rows, which the caller makes only
            // ALLOWLIST when no allow rules exist.
            if (!enabled) {
                Text(
                    stringResource(R.string.aa_level2_needs_rules),
                    style = MaterialTheme.typography.labelMedium,
                    color = extendedColors.danger,
                )
            }
        }
    }
}

@Composable
private fun JournalRow(entry: JournalEntry) {
    val color = journalColor(entry.kind)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(journalIcon(entry.kind), null, tint = color, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.command, style = MonoText.medium, color = color, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A null workspace name or rule text is dropped instead of leaving an empty segment,
            // and the level's enum name is lowercased before joining.
            Text(
                listOfNotNull(entry.workspaceName, entry.level.name.lowercase(), entry.ruleText).joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = extendedColors.faint,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Date(entry.at) treats the timestamp as epoch milliseconds.
        Text(TIME_FORMAT.format(Date(entry.at)), style = MonoText.small, color = extendedColors.faint)
    }
}

@Composable
private fun journalColor(kind: JournalKind) = when (kind) {
    JournalKind.AUTO_APPROVED,
    JournalKind.HOOK_ALLOWED,
    JournalKind.RULE_GRANTED,
    -> MaterialTheme.colorScheme.primary
    JournalKind.ASKED_USER,
    JournalKind.LEVEL_CHANGED,
    JournalKind.BRIEF_ENABLED,
    JournalKind.PLAN_APPROVED,
    JournalKind.RULE_REVOKED,
    -> extendedColors.muted
    JournalKind.BLOCKED_BY_STOPLIST,
    JournalKind.HOOK_DENIED,
    -> extendedColors.danger
}

/**
 * The grouping matches journalColor except for ASKED_USER, which shares the muted colour with the
 * gavel kinds but gets its own hand icon.
 */
private fun journalIcon(kind: JournalKind): ImageVector =
    when (kind) {
        JournalKind.AUTO_APPROVED,
        JournalKind.HOOK_ALLOWED,
        JournalKind.RULE_GRANTED,
        -> Icons.Filled.Check
        JournalKind.BLOCKED_BY_STOPLIST,
        JournalKind.HOOK_DENIED,
        -> Icons.Filled.Block
        JournalKind.ASKED_USER -> Icons.Filled.PanTool
        JournalKind.LEVEL_CHANGED,
        JournalKind.BRIEF_ENABLED,
        JournalKind.PLAN_APPROVED,
        JournalKind.RULE_REVOKED,
        -> Icons.Filled.Gavel
    }

@Composable
private fun LevelsTitle() {
    SectionLabel(stringResource(R.string.aa_level_section), Modifier.padding(start = 15.dp, top = 14.dp))
}

/** A running agent got its level as launch flags, so a change waits for its restart. */
@Composable
private fun LevelPendingNote() {
    Text(
        stringResource(R.string.aa_level_pending),
        modifier = Modifier.padding(horizontal = 15.dp),
        style = MaterialTheme.typography.labelMedium,
        color = extendedColors.muted,
    )
}

@Composable
private fun AllowlistTitle() {
    // Uses the same start and top padding as LevelsTitle, so both section headers line up.
    SectionLabel(stringResource(R.string.lists_title), Modifier.padding(start = 15.dp, top = 14.dp))
}

@Composable
private fun EmptyJournal() {
    // Uses the journal rows' 15 by 9 dp padding, so the empty hint sits where the first entry
    // would.
    Text(
        stringResource(R.string.aa_journal_empty),
        modifier = Modifier.padding(horizontal = 15.dp, vertical = 9.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = extendedColors.muted,
    )
}
