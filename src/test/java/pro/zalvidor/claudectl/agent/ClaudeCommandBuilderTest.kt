/*
 * Pins the exact shell text used to start claude. commandLine builds the call with its
 * environment, optional sleep inhibitor and flags. The wrapped command adds a cd and an
 * exit-status report. TmuxSession.attachOrCreate places that inside a tmux new-session with the
 * history limit.
 */
package pro.zalvidor.claudectl.agent

import org.junit.Assert.assertEquals
import org.junit.Test
import pro.zalvidor.claudectl.autoapprove.AutoApproveLevel

/** The command typed into the login shell to start an agent. */
class ClaudeCommandBuilderTest {

    @Test
    fun workspaceUnderHomeIsStartedInTmux() {
        // The session name comes from WorkspaceNaming for profile p1 and this folder.
        val launch = ClaudeLaunch(
            workingDirectory = "~/proj",
            model = "sonnet",
            level = AutoApproveLevel.EDITS,
            settingsFile = AgentSettingsFile.PATH,
            environment = mapOf("CLAUDECTL_AGENT" to "3f2b8c1e-9d4a-4e7b-8c21-5a6f7e8d9c0b"),
        )
        val command = TmuxSession.attachOrCreate(
            WorkspaceNaming.sessionName("p1", "~/proj"), "~/proj", ClaudeCommandBuilder.shellCommand(launch), 5000,
        )
        // ~ becomes a double-quoted $HOME followed by the quoted rest, and each single quote
        // inside the single-quoted tmux argument is written as '\''. -A attaches to an existing
        // session of that name instead of failing. On a nonzero exit the status is printed and the
        // pane waits 10 s before the command ends.
        assertEquals(
            "tmux set-option -g history-limit 5000 \\; new-session -A -s 'claudectl-proj-3c9b' -c \"\$HOME\"'/proj' " +
                "'cd \"\$HOME\"'\\''/proj'\\'' && CLAUDECTL_AGENT=3f2b8c1e-9d4a-4e7b-8c21-5a6f7e8d9c0b claude " +
                "--model sonnet --permission-mode acceptEdits --settings \"\$HOME\"'\\''/.claude/claudectl/settings.json'\\''; " +
                "status=\$?; if [ \$status -ne 0 ]; then echo; echo \"claudectl: exited with status \$status\"; sleep 10; fi'",
            command,
        )
    }

    @Test
    fun everyFlagComesInItsPlace() {
        // Every optional field is set, so the expected line fixes where each part goes.
        val launch = ClaudeLaunch(
            workingDirectory = "/srv/app",
            model = "opus",
            level = AutoApproveLevel.ALLOWLIST,
            allowRules = listOf("Bash(npm test:*)", "Read"),
            initialPrompt = "fix the failing tests",
            resume = "a1b2",
            environment = mapOf(
                "DBUS_SESSION_BUS_ADDRESS" to SleepInhibitor.busAddress("/run/user/1000/bus"),
                "CLAUDECTL_AGENT" to "id-1",
            ),
            sleepInhibitReason = "ClaudeCtl: agent \"app\" is working",
        )
        // Environment variables come out in name order, not map order. The inhibitor wraps claude,
        // and the initial prompt is its first argument. The allow rules form one single-quoted
        // --allowedTools value joined by spaces, and --resume comes last.
        assertEquals(
            "CLAUDECTL_AGENT=id-1 DBUS_SESSION_BUS_ADDRESS=unix:path=/run/user/1000/bus " +
                "gnome-session-inhibit --inhibit suspend:idle --reason 'ClaudeCtl: agent \"app\" is working' " +
                "claude 'fix the failing tests' --model opus --permission-mode acceptEdits " +
                "--allowedTools 'Bash(npm test:*) Read' --resume a1b2",
            ClaudeCommandBuilder.commandLine(launch),
        )
        // A bare ~ becomes a double-quoted $HOME, so the shell still expands it; a path with a
        // space is single-quoted whole.
        assertEquals("\"\$HOME\"", ShellQuoting.quotePath("~"))
        assertEquals("'/srv/my app'", ShellQuoting.quotePath("/srv/my app"))
    }
}
