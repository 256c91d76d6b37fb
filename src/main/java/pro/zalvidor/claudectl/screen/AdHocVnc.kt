package pro.zalvidor.claudectl.screen

import java.security.SecureRandom

object AdHocVnc {

    private const val ALPHABET = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    const val TIMEOUT_SECONDS = 30

    /**
     * Eight characters are drawn uniformly from ALPHABET, so there are 57^8 possible passwords.
     */
    fun newPassword(random: SecureRandom = SecureRandom()): CharArray =
        CharArray(8) { ALPHABET[random.nextInt(ALPHABET.length)] }

    // Starts a one-shot x11vnc on the given display, listening on localhost only. The password is read from
    // stdin, so it never appears on a command line. If the run with `-auth guess` fails, it is retried
    // without it; the last lines of x11vnc's output are printed and its exit code is returned.
    fun command(display: Int, port: Int): String {
        require(display >= 0) { "display must be non-negative" }
        require(port in DisplayProbe.VNC_PORTS) { "port must be in the VNC range" }
        // $a is unquoted so '-auth guess' splits into two arguments and '' adds none. The password
        // file is rewritten before each attempt because rm: has x11vnc delete it after reading.
        return "umask 077; IFS= read -r pw; o=\$(mktemp) || exit 1; rc=1; " +
            "for a in '-auth guess' ''; do p=\$(mktemp) || break; printf '%s\\n' \"\$pw\" > \"\$p\"; " +
            "x11vnc -display :$display \$a -localhost -rfbport $port -shared -once -timeout $TIMEOUT_SECONDS " +
            "-norc -noncache -q -passwdfile rm:\"\$p\" -bg > \"\$o\" 2>&1; rc=\$?; rm -f \"\$p\"; " +
            "[ \$rc -eq 0 ] && break; done; unset pw; tail -n 20 \"\$o\"; rm -f \"\$o\"; exit \$rc"
    }
}
