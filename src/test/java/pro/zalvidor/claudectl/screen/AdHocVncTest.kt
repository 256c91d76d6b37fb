/*
 * Checks the shell command AdHocVnc builds by running it under sh with a script named x11vnc first
 * on PATH. That script appends its arguments to a log, along with the contents of any rm:-prefixed
 * argument file. It exits 3 while -auth is passed or FAIL ends in 1, and otherwise prints a port
 * line. The log then shows how the password travelled and which attempts ran.
 */
package pro.zalvidor.claudectl.screen

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs the launch script in a local shell, with an x11vnc stand-in that logs what it was given. */
class AdHocVncTest {

    /**
     * Returns the exit code, the combined output and the temp dir, which the caller deletes.
     */
    private fun launch(failAlways: Boolean): Triple<Int, String, File> {
        val dir = Files.createTempDirectory("adhoc").toFile()
        File(dir, "x11vnc").apply {
            writeText(
                "#!/bin/sh\necho \"\$*\" >> \"\$LOG\"\n" +
                    "for a; do case \$a in rm:*) cat \"\${a#rm:}\" >> \"\$LOG\";; esac; done\n" +
                    "case \"\$*\$FAIL\" in *-auth*|*1) echo 'cannot open display'; exit 3;; esac\necho PORT=5950\n",
            )
            setExecutable(true)
        }
        val process = ProcessBuilder("sh", "-c", AdHocVnc.command(1, 5950)).redirectErrorStream(true).apply {
            environment()["PATH"] = "${dir.path}:${System.getenv("PATH")}"
            // Temp files the command makes under TMPDIR land in dir, so the listing at the end
            // would show any it left behind.
            environment()["TMPDIR"] = dir.path
            environment()["LOG"] = File(dir, "log").path
            environment()["FAIL"] = if (failAlways) "1" else "0"
        }.start()
        // The password arrives on stdin; closing the stream ends the input.
        process.outputStream.use { it.write("pw123456\n".toByteArray()) }
        val output = process.inputStream.bufferedReader().readText()
        return Triple(process.waitFor(), output, dir)
    }

    @Test
    fun passwordGoesThroughAFileAndAFailedAuthGuessIsRetriedWithout() {
        val (code, output, dir) = launch(failAlways = false)
        assertEquals(0, code)
        assertEquals("PORT=5950", output.trim())
        val log = File(dir, "log").readLines()
        // Two attempts, each logged as its argument line followed by the password file's contents.
        assertEquals(4, log.size)
        assertTrue(log[0].startsWith("-display :1 -auth guess -localhost -rfbport 5950 -shared -once"))
        assertEquals("pw123456", log[1])
        assertTrue(log[2].startsWith("-display :1 -localhost -rfbport 5950"))
        assertEquals("pw123456", log[3])
        assertFalse(log.any { it.contains("pw123456") && it.contains("-display") })
        // The password files and the output file are gone.
        assertEquals(setOf("x11vnc", "log"), dir.list()!!.toSet())
        dir.deleteRecursively()

        val (failed, tail, failDir) = launch(failAlways = true)
        failDir.deleteRecursively()
        assertEquals(3, failed)
        assertEquals("cannot open display", tail.trim())
    }
}
