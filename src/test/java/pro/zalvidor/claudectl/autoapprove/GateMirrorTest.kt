/*
 * Tests GateMirror in two parts. decide weighs one invocation against the stop list, the
 * permission mode and the granted rule set. matches checks one parsed rule against a tool and a
 * path, resolved against the working folder and home, both of which end in a slash here.
 */
package pro.zalvidor.claudectl.autoapprove

import org.junit.Assert.assertEquals
import org.junit.Test
import pro.zalvidor.claudectl.autoapprove.GateMirror.Decision
import pro.zalvidor.claudectl.autoapprove.GateMirror.Decision.Kind

class GateMirrorTest {

    private val cwd = "/w/proj/"
    private val home = "/home/u/"

    /**
     * The !! on ToolRule.parse makes a rule the parser rejects fail the test, instead of counting
     * as a miss.
     */
    private fun covers(rule: String, tool: String, path: String) =
        GateMirror.matches(ToolRule.parse(rule)!!, ToolInvocation(tool, path), cwd, home)

    @Test
    fun decideDeniesOnStopListThenMirrorsOnlyDefaultMode() {
        // Granted rules are given one per line.
        val set = GrantedSet.parse("Bash(npm test:*)\nRead(src/**)")
        val stop = StopList(listOf("id_rsa*"))
        fun decide(tool: String, arg: String, mode: String = "default") =
            GateMirror.decide(ToolInvocation(tool, arg), mode, set, stop, cwd, home)

        // The stop list denies first, even in bypassPermissions, and it matches the ~ path.
        assertEquals(Decision(Kind.DENY, pattern = "id_rsa*"), decide("Read", "~/.ssh/id_rsa", "bypassPermissions"))
        // Outside default mode nothing is mirrored, not even a granted call.
        assertEquals(Decision(Kind.NONE), decide("Bash", "npm test", "acceptEdits"))
        assertEquals(Decision(Kind.ALLOW, rule = "Bash(npm test:*)"), decide("Bash", "npm test --ci"))
        assertEquals(Decision(Kind.ALLOW, rule = "Read(src/**)"), decide("Read", "src/a.kt"))
        assertEquals(Decision(Kind.ALLOW, rule = "Read"), decide("Read", "/etc/hosts"))
        // npm install misses the npm test prefix, and Edit has no grant, so both get NONE.
        assertEquals(Decision(Kind.NONE), decide("Bash", "npm install"))
        assertEquals(Decision(Kind.NONE), decide("Edit", "src/a.kt"))
    }

    @Test
    fun pathRulesMatchAsGlobsResolvedAgainstCwdAndHome() {
        // In these hits, a rule path without a slash is cwd-relative and matches relative or
        // absolute input, and a single leading / also means the cwd. // means the filesystem root
        // and ~ means home. ** spans any number of folders, including none, and ? matches one
        // character. A trailing slash on the input is ignored.
        val hits = listOf(
            Triple("Edit(src/**)", "Edit", "/w/proj/src/a/b.kt"),
            Triple("Edit(src/**)", "Edit", "src/a.kt"),
            Triple("Edit(/src/*.kt)", "Edit", "/w/proj/src/a.kt"),
            Triple("Edit(src/**/*.kt)", "Edit", "/w/proj/src/a.kt"),
            Triple("Edit(src/**/*.kt)", "Edit", "/w/proj/src/x/y/a.kt"),
            Triple("Write(//tmp/?.log)", "Write", "/tmp/a.log"),
            Triple("Read(~/.ssh/*)", "Read", "/home/u/.ssh/config"),
            Triple("LS(//etc)", "LS", "/etc/"),
        )
        // In these misses, a path climbing out with .. leaves src, * does not cross a folder, and
        // .kts is not .kt. ? is exactly one character, and an empty path or a different tool never
        // matches.
        val misses = listOf(
            Triple("Edit(src/**)", "Edit", "/w/proj/src/../secret.kt"),
            Triple("Edit(/src/*.kt)", "Edit", "/w/proj/src/sub/a.kt"),
            Triple("Edit(src/**/*.kt)", "Edit", "/w/proj/src/a.kts"),
            Triple("Write(//tmp/?.log)", "Write", "/tmp/ab.log"),
            Triple("Edit(src/**)", "Edit", ""),
            Triple("Edit(src/**)", "Write", "src/a.kt"),
        )
        // The message carries rule and path, so a failing case can be told apart.
        hits.forEach { (rule, tool, path) -> assertEquals("$rule $path", true, covers(rule, tool, path)) }
        misses.forEach { (rule, tool, path) -> assertEquals("$rule $path", false, covers(rule, tool, path)) }
    }
}
